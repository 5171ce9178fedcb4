/*
 * Checks the settings screens through Host: the menu key setting, per-host cookies sent with
 * downloads, backup and import of record stores, and the clipboard list with its record store. It
 * also checks that all of this is read again in a new JVM. Tests run in name order because each
 * one changes the shared app state, and the restart test checks what the earlier tests saved.
 */
package CyvoLin;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.RandomAccessFile;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.Headers;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

	static Panel panel;
	static String host;

	@BeforeClass
	public static void startSuite() throws Exception {
		Host.bodies.put("/c.txt", "cookie".getBytes());
		Host.serve();
		Host.start(SettingsTest.class);
		// Started after Host.start, so its key store lands in the test home.
		Host.serveTls();
		// The screen shown at start, used as the parent of the settings screens.
		panel = (Panel) Host.current();
		// The cookie key for the plain server: host and port.
		host = "127.0.0.1:" + Host.port;
	}

	static void fill(String first, String second) {
		Form form = (Form) Host.current();
		((TextField) form.get(0)).setString(first);
		((TextField) form.get(1)).setString(second);
	}

	static void settings() {
		MIDlet.showSettings(panel);
		Host.settle();
	}

	static void select(String item) {
		List list = (List) Host.current();
		// Selects each item equal to the text; with no match, the selection stays as it was.
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(item)) {
				list.setSelectedIndex(i, true);
			}
		}
	}

	@Test
	public void a_settingsAreSavedButNotAKeyThatIsNoNumber() throws Exception {
		Host.openMenu(2);
		fill(DownLoad.backupPath, "file:///E:/saved");
		((TextField) ((Form) Host.current()).get(2)).setString("zero");
		Host.command("Save");
		assertEquals(Canvas.KEY_NUM0, Panel.key);
		assertSame(panel, Host.current());
		settings();
		((TextField) ((Form) Host.current()).get(2)).setString("35");
		Host.command("Save");
		assertEquals(35, Panel.key);
		assertSame(panel, Host.current());
	}

	@Test
	public void b_cookiesAreAddedEditedDeletedSavedAndSentToTheirHost() throws Exception {
		settings();
		Host.command("Cookie");
		Host.command("Add");
		fill(host, "sid=1");
		Host.command("Confirm");
		Host.command("Add");
		// An empty host and value are stored too: getCookie("") gives "" until the entry is
		// deleted, and null after that.
		fill("", "");
		Host.command("Confirm");
		assertEquals("", MIDlet.getCookie(""));
		select(host);
		Host.command("Edit");
		fill(host, "sid=2");
		Host.command("Confirm");
		select("");
		Host.command("Delete");
		assertNull(MIDlet.getCookie(""));
		Host.command("Add");
		// The TLS server has its own port, so its cookie is a separate entry.
		fill("127.0.0.1:" + Host.tlsPort, "sid=3");
		Host.command("Confirm");
		Host.command("Save");
		Host.command("Back");

		// Both servers record /c.txt under the same path, so each header is checked before the
		// next download replaces it.
		new DownLoad(Host.url("/c.txt")).start();
		Host.waitTitle("Save as ");
		assertEquals("sid=2", ((Headers) Host.requests.get("/c.txt")).getFirst("Cookie"));
		Host.command("Confirm");

		new DownLoad("https://127.0.0.1:" + Host.tlsPort + "/c.txt").start();
		Host.waitTitle("Save as ");
		assertEquals("sid=3", ((Headers) Host.requests.get("/c.txt")).getFirst("Cookie"));
		Host.command("Confirm");
	}

	@Test
	public void c_backupThenImportRestoresTheRecordStoresButNotFromAFileCutShort() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("test_rms", true);
		// Two records, ids 1 and 2, are backed up; the store is then deleted, and import must
		// bring record 2 back.
		rs.addRecord("one".getBytes(), 0, 3);
		rs.addRecord("two".getBytes(), 0, 3);
		rs.closeRecordStore();
		settings();
		Host.command("Backup");
		assertEquals("ok", Host.current().getTitle());
		RecordStore.deleteRecordStore("test_rms");

		settings();
		Host.command("Import");
		assertEquals("ok", Host.current().getTitle());
		rs = RecordStore.openRecordStore("test_rms", false);
		assertEquals("two", new String(rs.getRecord(2)));
		rs.closeRecordStore();

		RandomAccessFile backup = new RandomAccessFile(Host.file("opera5.rms"), "rw");
		// Cutting 3 bytes off the backup makes import end in EOFException, which is shown in the
		// title.
		backup.setLength(backup.length() - 3);
		backup.close();
		settings();
		Host.command("Import");
		assertEquals("fail java.io.EOFException", Host.current().getTitle());
	}

	@Test
	public void d_clipboardCopiesPastesChangesDeletesAndEmpties() throws Exception {
		// The app's own TextBox, which carries the clipboard commands.
		TextBox box = new TextBox("Note", "first", 100, 0);
		Host.display().setCurrent(box);
		Host.settle();
		Host.command("Copy all");
		box.setString("second");
		Host.command("Copy all");
		Host.command("Empty");
		assertEquals("", box.getString());
		Host.command("Clipboard");
		select("first");
		Host.command("Paste");
		assertEquals("first", box.getString());

		Host.command("Clipboard");
		select("second");
		Host.command("Change");
		((javax.microedition.lcdui.TextBox) Host.current()).setString("2nd");
		Host.command("Save");
		Host.command("Change");
		((javax.microedition.lcdui.TextBox) Host.current()).setString("third");
		Host.command("Add");
		Host.command("Change");
		Host.command("Cancel");
		select("first");
		Host.command("Delete");
		// After this, the list must read field, third, 2nd: first was deleted and second was
		// changed to 2nd.
		DownLoadView.instance.commandAction(null, new TextField("", "field", 20, 0));
		assertEquals("field third 2nd ", cuts());
	}

	static String cuts() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("chen_cut_rms", false);
		// Record 1 holds writeUTF strings back to back; for example "field", "third" and "2nd"
		// read back as "field third 2nd ".
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		rs.closeRecordStore();
		StringBuffer all = new StringBuffer();
		while (in.available() > 0) {
			all.append(in.readUTF()).append(' ');
		}
		return all.toString();
	}

	@Test
	public void e_allIsReadAgainAfterARestart() throws Exception {
		Host.restart(AfterRestart.class);
	}

	public static class AfterRestart {
		@Test
		public void settingsCookiesAndClipboardAreRead() throws Exception {
			Host.start(AfterRestart.class);
			// Checks the values saved by tests a, b and d.
			assertEquals(35, Panel.key);
			assertEquals("file:///E:/saved", DownLoad.savepath);
			assertEquals("sid=2", MIDlet.getCookie("127.0.0.1:" + Host.port));
			assertEquals("field", TextBox.list.getString(0));
			assertEquals(3, TextBox.list.size());
		}
	}
}
