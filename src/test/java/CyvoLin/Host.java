/*
 * Runs the suite headless in MicroEmulator inside the test JVM, presses keys and fires commands on
 * the current screen, and pauses after each step so the app can react. One HTTP server, with an
 * optional TLS twin, serves registered bodies slowly and with open-ended ranges. It records the
 * last request headers and body for each path so tests can assert on them. restart runs other
 * tests in a child JVM with the same home and port, so stored state and this server carry over.
 */
package CyvoLin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Executors;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Starts the suite in MicroEmulator in this JVM, drives it as a user would, and serves HTTP on
 * 127.0.0.1. Each test class has a home of its own; a restart runs tests in a new JVM on that home.
 */
public class Host {

	/**
	 * Maps each path to its response bytes; paths without an entry get 404.
	 */
	public static final Hashtable bodies = new Hashtable();
	/**
	 * Headers of the latest request to each path; posted holds that request's body as a string.
	 */
	public static final Hashtable requests = new Hashtable();
	public static final Hashtable posted = new Hashtable();
	/**
	 * Paths whose Range header is ignored and that are always sent whole.
	 */
	public static final Vector whole = new Vector();
	/**
	 * Sleep in ms after each 1 KiB written.
	 */
	public static int delay;
	/**
	 * 0 lets serve pick a free port; a child JVM is given the parent's port through suite.port.
	 */
	public static int port = Integer.getInteger("suite.port", 0).intValue();
	public static int tlsPort;

	public static MIDlet start(Class tests) {
		String home = System.getProperty("suite.home");
		// Only the first start in a JVM wipes and fixes the home. A child JVM is given suite.home
		// and keeps its files.
		if (home == null) {
			home = System.getProperty("user.home") + "/" + tests.getName();
			delete(new File(home));
			System.setProperty("suite.home", home);
		}
		// user.home points at the home so that the emulator's storage is created there.
		System.setProperty("user.home", home);
		file("").mkdirs();
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "file", "--quiet",
				"--impl", "org.microemu.cldc.file.FileSystem", "MainMidlet" });
		settle();
		return (MIDlet) MIDletBridge.getCurrentMIDlet();
	}

	// runs the given tests in a new JVM, as after a restart of the phone
	public static void restart(Class tests) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Djava.awt.headless=true",
				"-Dsuite.home=" + System.getProperty("suite.home"), "-Dsuite.port=" + port,
				"org.junit.runner.JUnitCore", tests.getName()).redirectErrorStream(true).start();
		// readAll ends only when the child closes its output, so waitFor then returns at once. A
		// non-zero exit means a test failed in the child.
		System.out.println(new String(readAll(p.getInputStream())));
		if (p.waitFor() != 0) {
			throw new AssertionError("after the restart: " + tests.getName() + " failed");
		}
	}

	public static File file(String name) {
		// The root E: of the emulated file system.
		return new File(System.getProperty("user.home") + "/.microemulator/filesystem/E:/" + name);
	}

	private static void delete(File f) {
		File[] files = f.listFiles();
		// listFiles is null for plain or missing files, which ends the recursion.
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		f.delete();
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		return display().getCurrent();
	}

	public static void press(int key) {
		display().keyPressed(key);
		display().keyReleased(key);
		// Each key costs about 200 ms, giving the app time to react before the next one.
		settle();
	}

	public static void press(int[] keys) {
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
		}
	}

	// a long press of the menu key, then FIRE on the menu entry given (0 Task details, 1 Background, 2 Settings)
	public static void openMenu(int entry) {
		display().keyPressed(Panel.key);
		pause(900);
		display().keyReleased(Panel.key);
		for (int i = 0; i < entry; i++) {
			press(-2);
		}
		press(-5);
	}

	// runs the command of the current screen whose label starts with the given text
	public static void command(String label) throws Exception {
		Displayable d = current();
		// getCommands is not public, so it is reached by reflection.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector all = (Vector) commands.invoke(d);
		for (int i = 0; i < all.size(); i++) {
			Command c = (Command) all.elementAt(i);
			// The first command whose label starts with the text wins, so a short text also
			// matches a longer label.
			if (c.getLabel().startsWith(label)) {
				display().commandAction(c, d);
				settle();
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d.getTitle());
	}

	public static void waitTitle(String title) {
		// Waits up to about 10 s for the title to appear.
		for (int i = 0; i < 100 && (current() == null || !title.equals(current().getTitle())); i++) {
			pause(100);
		}
		if (!title.equals(current().getTitle())) {
			throw new AssertionError("no screen " + title + ", but " + current().getTitle());
		}
	}

	public static void settle() {
		pause(200);
	}

	public static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public static String url(String path) {
		// Gives the right port only after serve has set it.
		return "http://127.0.0.1:" + port + path;
	}

	// serves the bodies by path, with Accept-Ranges and Range (the paths in whole: none, and in full),
	// 1 KiB every delay ms; 404 for others
	static final HttpHandler handler = new HttpHandler() {
		public void handle(HttpExchange x) throws IOException {
			String path = x.getRequestURI().getPath();
			// Recorded before the 404 check, so missing paths are recorded too; a later request to
			// the same path replaces its entries.
			requests.put(path, x.getRequestHeaders());
			posted.put(path, new String(readAll(x.getRequestBody())));
			byte[] body = (byte[]) bodies.get(path);
			if (body == null) {
				x.sendResponseHeaders(404, -1);
				x.close();
				return;
			}
			String range = whole.contains(path) ? null : x.getRequestHeaders().getFirst("Range");
			// Only the form "bytes=N-" is read. Example: "bytes=5120-" gives a start of 5120,
			// status 206 and 100000 − 5120 bytes for body; "bytes=0-" still gives 200.
			int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
			x.getResponseHeaders().add("Accept-Ranges", whole.contains(path) ? "none" : "bytes");
			x.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
			OutputStream out = x.getResponseBody();
			try {
				// Example: 100000 bytes go out as 97 full blocks and one of 672, each followed by
				// the delay.
				for (int i = from; i < body.length; i += 1024) {
					out.write(body, i, Math.min(1024, body.length - i));
					out.flush();
					pause(delay);
				}
			} finally {
				// The exchange is closed even when the client drops the connection mid-body.
				x.close();
			}
		}
	};

	public static void serve() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", handler);
		// A cached pool gives each parallel download its own thread, so one throttled body does
		// not hold up another.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		// Replaces 0 with the port actually chosen.
		port = server.getAddress().getPort();
	}

	// serves the same over TLS, with a new certificate for 127.0.0.1 that this JVM trusts
	public static void serveTls() throws Exception {
		// The old store is deleted so that keytool makes a new key pair under user.home.
		File store = new File(System.getProperty("user.home"), "tls.p12");
		store.delete();
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore",
				store.getPath(), "-storepass", "secret").inheritIO().start().waitFor();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(store), "secret".toCharArray());
		KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		km.init(keys, "secret".toCharArray());
		TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Trusting the same store makes the self-signed certificate valid for HttpsURLConnection
		// in this JVM.
		tm.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", handler);
		server.start();
		// Ephemeral port; tlsPort stays 0 until this runs.
		tlsPort = server.getAddress().getPort();
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// Stops at -1 or at a read of 0 bytes.
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}
}
