/*
 * Drives the downloader through Host and checks the saved files byte for byte against one shared
 * body. It covers naming, failures, pausing and continuing, links opened from the app, and
 * resuming with HTTP ranges after a restart. Methods run in name order because every test shares
 * one running MIDlet, its download list and the server's tables.
 */
package CyvoLin;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.util.Enumeration;

import org.junit.BeforeClass;

import com.sun.net.httpserver.Headers;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadTest {

	static byte[] body = new byte[100000];

	static {
		for (int i = 0; i < body.length; i++) {
			// Letters shift by one for every 1 KiB block, so a byte's value depends on its block
			// as well as its position. Example: byte 0 is 'a', and byte 1024 is 'a' + 10 + 1,
			// which is 'l'.
			body[i] = (byte) ('a' + i % 26 + i / 1024 % 3);
		}
	}

	@BeforeClass
	public static void startSuite() throws Exception {
		Host.bodies.put("/file.txt", body);
		Host.bodies.put("/slow.bin", body);
		Host.bodies.put("/paused.bin", body);
		Host.bodies.put("/none.bin", body);
		Host.bodies.put("/ignored.bin", body);
		// /none.bin ignores Range and is served with Accept-Ranges none.
		Host.whole.addElement("/none.bin");
		// serve runs first so that url() uses the real port.
		Host.serve();
		Host.start(DownloadTest.class);
		Host.openMenu(0);
	}

	static DownLoadInfo info(String url) {
		// Returns the first entry with that URL, or null.
		for (Enumeration e = DownLoadView.infoElements(); e.hasMoreElements();) {
			DownLoadInfo info = (DownLoadInfo) e.nextElement();
			if (info.url.equals(url)) {
				return info;
			}
		}
		return null;
	}

	// from the top of the list: the menu of the Downloading header, New download, the URL box
	static void newDownload(String url) throws Exception {
		Host.press(new int[] { -3, -6, -5 });
		((TextBox) Host.current()).setString(url);
		Host.command("Download");
	}

	static void saveAs() throws Exception {
		Host.waitTitle("Save as ");
		Host.command("Confirm");
	}

	static void waitFinished(String url) {
		// Polls for up to about 15 s. If the entry is still missing, the test fails with an
		// exception rather than an assertion.
		for (int i = 0; i < 150 && (info(url) == null || !info(url).finished); i++) {
			Host.pause(100);
		}
		assertTrue(info(url).finished);
	}

	static void assertDownloaded(String name) throws Exception {
		// The whole file under download/ must equal body.
		assertArrayEquals(body, Host.readAll(new FileInputStream(Host.file("download/" + name))));
	}

	/**
	 * The key sequences drive the list menus. The asserts check the renamed file, the name at the
	 * top of TextBox.list, a second download over the same file, and then the removal of the file
	 * and of the entry.
	 */
	@Test
	public void a_downloadLandsRenamedThenDetailsCopyAgainAndDeletes() throws Exception {
		String url = Host.url("/file.txt");
		newDownload(url);
		Host.waitTitle("Save as ");
		// The suggested name has no dot, yet the saved entry and file use file.txt.
		assertEquals("file_txt", ((TextBox) Host.current()).getString());
		saveAs();
		waitFinished(url);
		assertEquals("file.txt", info(url).fileName);
		assertDownloaded("file.txt");

		Host.press(new int[] { -2, -5, -2, -5, -6, -7 });
		assertEquals("file.txt", TextBox.list.getString(0));

		Host.press(new int[] { -6, -2, -2, -5 });
		saveAs();
		waitFinished(url);
		assertDownloaded("file.txt");
		Host.press(new int[] { -6, -5 });
		assertFalse(Host.file("download/file.txt").exists());
		Host.press(new int[] { -6, -2, -2, -2, -5 });
		assertNull(info(url));
	}

	@Test
	public void b_failedDownloadsAreListedThenDeletedAll() throws Exception {
		// Nothing listens on port 1, so the connection fails before any Save as screen appears.
		String closed = "http://127.0.0.1:1/";
		newDownload(closed);
		waitFinished(closed);
		assertTrue(info(closed).message.startsWith("Failed to connect"));
		// No body is registered for this path, so the server answers 404.
		String refused = Host.url("/missing.txt");
		newDownload(refused);
		saveAs();
		waitFinished(refused);
		assertTrue(info(refused).message.indexOf("FileNotFound") >= 0);

		Host.press(new int[] { -2, -6, -2, -5 });
		assertFalse(DownLoadView.infoElements().hasMoreElements());
	}

	@Test
	public void c_pauseContinueAndDownloadAgainWhileRunning() throws Exception {
		String url = Host.url("/slow.bin");
		// At 60 ms per 1 KiB block, body takes about 98 × 60 ms, roughly 6 s, so the pause lands
		// mid-transfer.
		Host.delay = 60;
		newDownload(url);
		saveAs();
		Host.press(new int[] { -5, -2, -6, -5 });
		Host.pause(500);
		int paused = info(url).downloaded;
		// An unchanged count half a second later shows that the transfer has stopped.
		Host.pause(500);
		assertEquals(paused, info(url).downloaded);
		assertTrue(paused < body.length);

		Host.press(new int[] { -6, -5 });
		Host.pause(500);
		assertTrue(info(url).downloaded > paused);
		Host.press(new int[] { -6, -2, -2, -5 });
		// Downloading again while the entry is unfinished still opens Save as. delay is cleared
		// before confirming so that the rest arrives quickly.
		Host.waitTitle("Save as ");
		assertFalse(info(url).finished);
		Host.command("Confirm");
		Host.delay = 0;
		waitFinished(url);
		assertDownloaded("slow.bin");
	}

	@Test
	public void d_httpLinkFromTheAppIsDownloadedInApp() throws Exception {
		// The server ignores the query and serves /file.txt, but the query makes the URL differ
		// from test a's.
		String url = Host.url("/file.txt?app");
		try {
			// The call must throw, and the download must still reach its Save as screen in the
			// app.
			MIDlet.m.qlatformRequest(url);
			fail();
		} catch (Exception expected) {
		}
		saveAs();
		waitFinished(url);
		assertDownloaded("file.txt");
	}

	static final String[] paused = { "paused.bin", "none.bin", "ignored.bin" };

	// none.bin is served without ranges; ignored.bin with them, but in full after the restart
	@Test
	public void e_pausedDownloadResumesWithRangeAfterRestart() throws Exception {
		String url = Host.url("/paused.bin");
		// At 200 ms per block, all three downloads are still unfinished while their rows are
		// paused.
		Host.delay = 200;
		for (int i = 0; i < paused.length; i++) {
			newDownload(Host.url("/" + paused[i]));
			saveAs();
		}
		Host.pause(500);
		for (int row = 1; row <= paused.length; row++) {
			Host.press(-3);
			for (int i = 0; i < row; i++) {
				Host.press(-2);
			}
			Host.press(new int[] { -6, -5 });
		}
		Host.pause(300);
		int downloaded = info(url).downloaded;
		// Added before the restart, so /ignored.bin is then sent whole with status 200 despite its
		// Range.
		Host.whole.addElement("/ignored.bin");
		Host.delay = 0;
		// restart waits for the child JVM, which talks to this server, so the headers below come
		// from its requests. Example: 5120 bytes downloaded expects "bytes=5120-".
		Host.restart(AfterRestart.class);
		assertEquals("bytes=" + downloaded + "-", ((Headers) Host.requests.get("/paused.bin")).getFirst("Range"));
		assertNull(((Headers) Host.requests.get("/none.bin")).getFirst("Range"));
		assertNotNull(((Headers) Host.requests.get("/ignored.bin")).getFirst("Range"));
	}

	public static class AfterRestart {
		@Test
		public void pausedDownloadsAreListedAndContinue() throws Exception {
			// Runs in the new JVM on the same home, so the paused entries must be read back from
			// storage.
			Host.start(AfterRestart.class);
			assertFalse(info(Host.url("/paused.bin")).finished);
			Host.openMenu(0);
			Host.press(-5);
			// Continues the rows from the bottom up. Each file must then equal body, including
			// ignored.bin, which was sent again from byte 0.
			for (int row = paused.length; row > 0; row--) {
				Host.press(-3);
				for (int i = 0; i < row; i++) {
					Host.press(-2);
				}
				Host.press(new int[] { -6, -5 });
			}
			for (int i = 0; i < paused.length; i++) {
				waitFinished(Host.url("/" + paused[i]));
				assertDownloaded(paused[i]);
			}
		}
	}
}
