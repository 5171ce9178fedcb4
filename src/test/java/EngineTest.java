/*
 * Drives ProtocolReader requests against a local Host server that returns canned binary replies.
 * The class setup writes each reply with a DataOutputStream: an encoding byte, a head with the
 * status, strings and header pairs, then tagged records or raw bytes. It stores each reply in
 * Host.bodies under its path and then starts the server and the app. Each test starts a reader on
 * a slot, waits for it, and checks the codes and values the scheduler posted for that slot.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.Headers;

import CyvoLin.Host;

public class EngineTest {

	/**
	 * Backing buffer of the most recent reply stream. Each reply call replaces it, so a body must
	 * be copied out with toByteArray before the next call.
	 */
	static ByteArrayOutputStream bytes;

	// a reply whose first byte is the encoding, then its head: code 200, "OK", header Server: test
	static DataOutputStream reply(int encoding) throws Exception {
		bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(encoding);
		out.writeShort(200);
		out.writeUTF("skipped");
		out.writeUTF("OK");
		out.writeShort(1);
		out.writeUTF("Server");
		out.writeUTF("test");
		return out;
	}

	@BeforeClass
	public static void startGame() throws Exception {
		// Record tags 1 to 6 come back as status codes 22 to 27, one above the head's code 21. Tag
		// 2 is written twice here, once with one header pair and once with none.
		DataOutputStream out = reply(1);
		out.writeByte(1);
		out.writeByte(2);
		out.writeUTF("item");
		out.writeShort(1);
		out.writeUTF("k");
		out.writeUTF("v");
		out.writeByte(2);
		out.writeUTF("empty");
		out.writeShort(0);
		out.writeByte(3);
		out.writeUTF("text");
		out.writeByte(4);
		out.writeByte(5);
		Host.bodies.put("/records", bytes.toByteArray());
		out = reply(1);
		out.writeByte(6);
		out.writeUTF("bad");
		Host.bodies.put("/error", bytes.toByteArray());
		// Tag 9 has no code of its own; the reader reports it as the text "Protocol error (9)".
		reply(1).writeByte(9);
		Host.bodies.put("/unknown", bytes.toByteArray());
		// Raw body for relay mode; the leading underscore is absent from the chunk the relay test
		// receives.
		reply(1).write("_hello relay".getBytes());
		Host.bodies.put("/relay", bytes.toByteArray());
		out = reply(1);
		out.writeByte(0);
		// A zero byte and then 100000 zero bytes, so the transfer is still running when the cancel
		// test stops it.
		out.write(new byte[100000]);
		Host.bodies.put("/long", bytes.toByteArray());
		reply(2);
		Host.bodies.put("/encoding", bytes.toByteArray());
		Host.serve();
		Host.start(EngineTest.class);
		Host.press(-5);
	}

	static Vector run(ProtocolReader request, int slot) throws Exception {
		request.start();
		return posted(request, slot);
	}

	/**
	 * Waits at most 5000 ms for the reader thread, then reads the Vector stored under the slot's
	 * Integer key before releasing the slot. A reader that posted nothing yields null, as the
	 * kind-zero test expects.
	 */
	static Vector posted(ProtocolReader request, int slot) throws Exception {
		request.join(5000);
		Vector posted = (Vector) GameEngine.scheduler.statuses.get(new Integer(slot));
		GameEngine.scheduler.release(slot);
		return posted;
	}

	static String codes(Vector posted) {
		StringBuffer codes = new StringBuffer();
		for (int i = 0; i < posted.size(); i++) {
			// Element 0 of each posted Object[] is its status code, joined with a trailing space,
			// e.g. "21 27 ".
			codes.append(((Object[]) posted.elementAt(i))[0]).append(' ');
		}
		return codes.toString();
	}

	static Object value(Vector posted, int status, int index) {
		return ((Object[]) posted.elementAt(status))[index];
	}

	static String strings(Object handles) {
		int[] array = (int[]) handles;
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			// Header values arrive as int handles, each resolved with stringAt, so one header
			// gives "Server test ".
			all.append(GameEngine.interpreter.stringAt(array[i])).append(' ');
		}
		return all.toString();
	}

	@Test
	public void recordModePostsTheTableAndHandsEachRecordToTheCallback() throws Exception {
		GameEngine.interpreter.beginArray(4);
		GameEngine.interpreter.addString("user");
		GameEngine.interpreter.addString("ann");
		GameEngine.interpreter.addString("pin");
		GameEngine.interpreter.addString("42");
		int table = GameEngine.currentArray();
		Vector posted = run(new ProtocolReader(Host.url("/records"), 7, table, "http://ref/", false, ""), 7);
		// The four-element array is posted as key:value lines, and the Referer header carries the
		// fourth constructor argument.
		assertEquals("user:ann\npin:42", Host.posted.get("/records"));
		assertEquals("http://ref/", ((Headers) Host.requests.get("/records")).getFirst("Referer"));

		// The head gives 21, tag 1 gives 22, the two tag-2 records give 23, then 24, 25 and 26.
		// The record with no pairs posts null for its pair handles.
		assertEquals("21 22 23 23 24 25 26 ", codes(posted));
		assertEquals(new Integer(200), value(posted, 0, 1));
		assertEquals("OK", value(posted, 0, 2));
		assertEquals("Server test ", strings(value(posted, 0, 3)));
		assertEquals("item", value(posted, 2, 1));
		assertEquals("k v ", strings(value(posted, 2, 2)));
		assertNull(value(posted, 3, 2));
		assertEquals("text", value(posted, 4, 1));
		assertEquals("empty", value(posted, 5, 1));
	}

	@Test
	public void relayModeHandsOnTheHeadThenEachChunk() throws Exception {
		Vector posted = run(new ProtocolReader(Host.url("/relay"), 8, 0, null, false), 8);
		assertEquals("4 5 6 ", codes(posted));
		assertEquals("Server test ", strings(value(posted, 0, 3)));
		assertEquals("hello relay", new String((byte[]) value(posted, 1, 1)));
		assertEquals("", Host.posted.get("/relay"));
	}

	@Test
	public void errorsReachTheCallbackWithTheirText() throws Exception {
		Vector posted = run(new ProtocolReader(Host.url("/error"), 9, 0, null, false, ""), 9);
		assertEquals("21 27 ", codes(posted));
		assertEquals("bad", value(posted, 1, 1));
		posted = run(new ProtocolReader(Host.url("/unknown"), 9, 0, null, false, ""), 9);
		assertEquals("Protocol error (9)", value(posted, 1, 1));
		posted = run(new ProtocolReader(Host.url("/encoding"), 9, 0, null, false, ""), 9);
		assertEquals("27 ", codes(posted));
		assertEquals("Unsupported encoding", value(posted, 0, 1));
		assertEquals(Boolean.FALSE, value(posted, 0, 2));
		posted = run(new ProtocolReader(Host.url("/encoding"), 9, "a:b"), 9);
		assertEquals("7 ", codes(posted));
		assertEquals("a:b", Host.posted.get("/encoding"));

		// Binding port 0 and then closing the socket leaves a local port with no listener, so the
		// connection fails and code 27 is posted with FALSE.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		posted = run(new ProtocolReader("http://127.0.0.1:" + closed.getLocalPort() + "/", 9, 0, null, false, ""), 9);
		assertEquals("27 ", codes(posted));
		assertEquals(Boolean.FALSE, value(posted, 0, 2));
	}

	@Test
	public void kindZeroPostsNothingAndCancelStopsARequest() throws Exception {
		ProtocolReader silent = new ProtocolReader(Host.url("/records"));
		assertNull(run(silent, 0));
		// The delay slows the server so that the 300 pause lands mid-transfer. The first codes 4
		// and 5 arrive, but the final 6 must not.
		Host.delay = 20;
		ProtocolReader cancelled = new ProtocolReader(Host.url("/long"), 10, 0, null, false);
		cancelled.start();
		Host.pause(300);
		cancelled.cancel();
		Vector posted = posted(cancelled, 10);
		Host.delay = 0;
		assertFalse(cancelled.isAlive());
		assertTrue(codes(posted).startsWith("4 5 "));
		assertFalse(codes(posted).endsWith("6 "));
		// A fresh relay on slot 8 still gives the full 4 5 6, and no request stays registered
		// afterwards.
		assertEquals("4 5 6 ", codes(run(new ProtocolReader(Host.url("/relay"), 8, 0, null, false), 8)));
		assertTrue(GameEngine.activeRequests.isEmpty());
	}
}
