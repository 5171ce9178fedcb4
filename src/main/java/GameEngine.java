/*
 * Shares one engine object among four static roles: an interpreter that stores strings, byte
 * copies and int arrays under integer handles and pushes them on a stack; a scheduler that turns
 * that stack into statuses queued per slot; a store that keeps one RMS record per key; and a lock
 * that keeps one thread's pushes and post together. Connection engines each run one HTTP request
 * built from a parameter array and feed its response to an InflaterStream. Streams wanting data
 * are queued by submit and taken one at a time by dispatch, which calls the owner's process for a
 * single read. Readers blocked in waitFor are woken through the stream's monitor.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The engine. The default engine is the interpreter, the scheduler, the record store and the lock;
 * the game engine runs the dispatch loop; a connection engine runs one HTTP connection.
 */
public class GameEngine implements Lifecycle {

	/**
	 * Made once by attachThread; its constructor also fills the four roles below, so it serves all
	 * of them unless a later five-int construction replaces them.
	 */
	public static GameEngine defaultEngine;
	public static GameEngine interpreter;
	public static GameEngine scheduler;
	public static GameEngine store;
	public static GameEngine lock;

	/**
	 * Set by applyOptions: bit i is set when option i is on.
	 */
	public static int initialMode;
	public static long availableMemory;
	public static boolean lowMemoryMode;
	public static Hashtable activeRequests = new Hashtable();
	/**
	 * Filled by loadTable from slotBase on. Each five-int construction replaces it with a new
	 * zeroed array, and loadTable grows it when a table would run past its end.
	 */
	public static int[] slots = new int[0];
	public static int slotBase;

	/**
	 * Maps each callback id to the kind given to registerCallback.
	 */
	private static Hashtable callbacks = new Hashtable();
	/**
	 * Last id given out; ids start at 1, so 0 can mean no callback.
	 */
	private static int lastCallback;
	/**
	 * Head of the queue of streams waiting for a read, chained through next and guarded by the
	 * class monitor.
	 */
	private static InflaterStream submitted;
	/**
	 * Contents of /resources.bin, read once by resourceData.
	 */
	private static byte[] resources;

	/**
	 * For connection engines, the Connector mode passed to Connector.open.
	 */
	public int mode;
	public boolean readable;

	// interpreter: a handle is an index into values, 0 is none
	private Vector values;
	/**
	 * Maps each interned string to its one handle.
	 */
	private Hashtable interned;
	/**
	 * Handles collected by addString since beginArray; null when no array is being built.
	 */
	private Vector building;
	/**
	 * Values waiting for the next postStatus, which puts the code in front of them and then
	 * empties the stack.
	 */
	private Vector stack;

	// scheduler: the statuses posted to each slot, in order, as {code, values...}
	public Hashtable statuses;

	/**
	 * Thread that passed begin and has not yet called end; null when the lock is free.
	 */
	private Thread holder;

	/**
	 * openConnection sets the task fields: the task is the engine itself, the name is the HTTP
	 * method, and the params and flags are the request parameters.
	 */
	private GameEngine task;
	private String taskName;
	private Object[] taskArgs;
	private int[] taskFlags;
	private InflaterStream stream;
	private HttpConnection connection;
	/**
	 * Response input: set by execute, read by process and fetchInput, cleared by disconnect.
	 */
	InputStream input;
	/**
	 * IOException from execute, rethrown by process so that the stream ends as failed.
	 */
	private IOException failure;
	private InflaterStream inflater;

	public GameEngine(int mode) {
		this.mode = mode;
	}

	public GameEngine(int valueCount, int stackSize, int slotCount, int base, int mode) {
		this(mode);
		// A capacity of valueCount + 1 leaves room for the null at index 0, so the first value
		// added gets handle 1.
		values = new Vector(valueCount + 1);
		values.addElement(null);
		interned = new Hashtable();
		stack = new Vector(stackSize);
		statuses = new Hashtable();
		// These statics are replaced, not merged, so slots from an earlier engine are dropped.
		slots = new int[slotCount];
		slotBase = base;
		interpreter = scheduler = store = lock = this;
	}

	public GameEngine(int mode, int p1, int p2, int p3, int p4, int p5, int p6, int p7, int p8, int p9,
			int p10, int p11, int p12, int p13, int p14, int p15, int p16) {
		this(mode);
	}

	public GameEngine(int mode, int p1, int p2, int p3, int p4, int p5, int p6, int p7, int p8, int p9,
			int p10, int p11, int p12, int p13, int p14, int p15, int p16, int p17, int p18, int p19, int p20) {
		this(mode);
	}

	// the options, one bit each, give the mode the game engine starts in
	public static void applyOptions() {
		// Example: options {true, false, true} give 1 | 4 = 5.
		int mode = 0;
		for (int i = 0; i < MainMidlet.options.length; i++) {
			if (MainMidlet.options[i]) {
				mode |= 1 << i;
			}
		}
		initialMode = mode;
	}

	public final void start() {
		new DispatchThread(this, 0).start();
	}

	// serves the submitted stream reads while the MIDlet runs
	public static void dispatch(GameEngine engine) {
		// Each pass takes at most one queued stream. nextSubmitted waits at most 100 ms when the
		// queue is empty, so a cleared started flag is noticed soon after.
		while (MainMidlet.started) {
			InflaterStream s = nextSubmitted();
			// A stream with no owner is taken off the queue and never read.
			GameEngine owner = s == null ? null : s.owner;
			if (owner != null) {
				owner.process(s);
			}
		}
	}

	private static synchronized InflaterStream nextSubmitted() {
		// wait releases the class monitor, so submit can add a stream and wake this thread. If the
		// time runs out, the head is still null and null is returned.
		if (submitted == null) {
			try {
				GameEngine.class.wait(100);
			} catch (InterruptedException e) {
			}
		}
		InflaterStream s = submitted;
		if (s != null) {
			// The head becomes whatever unlink returns for s, so s is off the queue before its
			// owner is called.
			submitted = s.unlink(s);
		}
		return s;
	}

	public static synchronized void submit(InflaterStream s) {
		InflaterStream last = null;
		// A stream that is already queued is not added again.
		for (InflaterStream node = submitted; node != null; node = node.next) {
			if (node == s) {
				return;
			}
			last = node;
		}
		if (last == null) {
			submitted = s;
		} else {
			last.next = s;
		}
		// Wakes nextSubmitted, which waits on the same class monitor.
		GameEngine.class.notifyAll();
	}

	public static void waitFor(InflaterStream s, int ms) {
		synchronized (s) {
			// There is no wait when the stream has no buffer or was interrupted. Otherwise it
			// returns on timeout or when s is notified, as execute and closeStream do.
			if (s.buffer != null && !s.interrupted) {
				try {
					s.wait(ms);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	// ends the stream: a read then returns -1, or throws when the stream failed
	public static void closeStream(InflaterStream s, boolean failed) {
		synchronized (GameEngine.class) {
			// The stream is taken off the queue before the owner is disconnected, so dispatch does
			// not pick it up again.
			if (submitted != null) {
				submitted = submitted.unlink(s);
			}
		}
		GameEngine owner = s.owner;
		if (owner != null) {
			owner.disconnect();
		}
		synchronized (s) {
			// Only a normal end calls markClosed. A failed stream still gets its end position set
			// and is detached.
			if (!failed) {
				s.markClosed();
			}
			s.setEndPosition(s.position);
			s.detach();
			// Wakes threads blocked in waitFor.
			s.notifyAll();
		}
	}

	// lock

	public final synchronized void begin() {
		// The holder may call begin again without blocking, but there is no count, so a single end
		// frees the lock. Interrupts are ignored and the wait repeats until the lock is free.
		Thread current = Thread.currentThread();
		while (holder != null && holder != current) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		holder = current;
	}

	public final synchronized void end() {
		// Clears the holder whichever thread calls; notifyAll lets every waiting begin check
		// again.
		holder = null;
		notifyAll();
	}

	// interpreter

	private synchronized int newValue(Object value) {
		// Handles are vector indexes. After construction the vector holds only the null at 0, so
		// the first value gets 1 and the next gets 2.
		values.addElement(value);
		return values.size() - 1;
	}

	public final synchronized int internString(String s) {
		// Equal strings share one handle: interning "a" twice adds one value and returns that
		// handle both times. Interned strings are never added to the array being built.
		Integer handle = (Integer) interned.get(s);
		if (handle == null) {
			handle = new Integer(newValue(s));
			interned.put(s, handle);
		}
		return handle.intValue();
	}

	public final int addString(String s) {
		// Each call adds a new value, even for a string equal to an earlier one.
		int handle = newValue(s);
		if (building != null) {
			building.addElement(new Integer(handle));
		}
		return handle;
	}

	public final int addBytes(byte[] b, int off, int len) {
		// The copy keeps the stored value apart from later writes to b. If off + len runs past the
		// end of b, arraycopy throws.
		byte[] copy = new byte[len];
		System.arraycopy(b, off, copy, 0, len);
		return newValue(copy);
	}

	public final void beginArray(int n) {
		// Replaces any array still being built and drops its handles; n is only the initial
		// capacity.
		building = new Vector(n);
	}

	public final void setCount(int n) {
		beginArray(n);
	}

	public final void writeString(String s) {
		addString(s);
	}

	public static int currentArray() {
		// Needs a beginArray first: with no array being built, items is null and the call throws.
		Vector items = interpreter.building;
		// Cleared first, so later addString calls are not recorded into this array.
		interpreter.building = null;
		int[] array = new int[items.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = ((Integer) items.elementAt(i)).intValue();
		}
		// Example: beginArray, then addString returning 5 and 6; this call stores {5, 6} as a new
		// value and returns that value's own handle.
		return interpreter.newValue(array);
	}

	public static int currentList() {
		return currentArray();
	}

	public final void push(int handle) {
		pushValue(handle);
	}

	public final void pushValue(int handle) {
		// The stored object is pushed, not the handle itself; handle 0 pushes null.
		stack.addElement(values.elementAt(handle));
	}

	public final void pushInt(int n) {
		// Ints and flags go on the stack as Integer and Boolean objects, alongside stored values.
		stack.addElement(new Integer(n));
	}

	public final void pushFlag(int flag) {
		stack.addElement(flag != 0 ? Boolean.TRUE : Boolean.FALSE);
	}

	public final String stringAt(int handle) {
		// Throws ClassCastException for a handle that holds bytes or an array.
		return (String) values.elementAt(handle);
	}

	public static int tableSize(int handle) {
		// The handle must hold an int[] made by currentArray.
		return ((int[]) interpreter.values.elementAt(handle)).length;
	}

	public final void loadTable(int handle) {
		int[] table = (int[]) values.elementAt(handle);
		// Example: with slotBase 4, a table of length 3 and slots of length 5, slots grows to 7,
		// keeps its first 5 entries, and the table fills 4 to 6. Entries outside that range are
		// left as they were.
		if (slots.length < slotBase + table.length) {
			int[] grown = new int[slotBase + table.length];
			System.arraycopy(slots, 0, grown, 0, slots.length);
			slots = grown;
		}
		System.arraycopy(table, 0, slots, slotBase, table.length);
	}

	// scheduler

	public static synchronized int registerCallback(int kind) {
		// Kind 0 registers nothing and returns 0, which is also what callbackSlot gives for an
		// unknown id.
		if (kind == 0) {
			return 0;
		}
		// Ids rise from 1 and are not reused after release.
		callbacks.put(new Integer(++lastCallback), new Integer(kind));
		return lastCallback;
	}

	public static int callbackSlot(int callback) {
		// Returns the kind registered for the id, or 0 if it was released or never given out.
		Integer slot = (Integer) callbacks.get(new Integer(callback));
		return slot == null ? 0 : slot.intValue();
	}

	// called as a request thread ends: the lock it still holds is freed
	public static void releaseCallback(int callback) {
		// The lock is freed here only by its holder's own thread; values it pushed but did not
		// post are discarded together with the stack.
		if (lock.holder == Thread.currentThread()) {
			scheduler.abortCallback();
		}
		callbacks.remove(new Integer(callback));
	}

	public static synchronized void attachThread() {
		// Synchronized on the class, so concurrent callers create only one default engine. Its
		// zero sizes leave only the null value at handle 0 and an empty slot table.
		if (defaultEngine == null) {
			defaultEngine = new GameEngine(0, 0, 0, 0, 0);
		}
	}

	public final void beginCallback() {
		// Callers take the lock before pushing, because the stack is shared by all threads and
		// postStatus releases the lock.
		lock.begin();
	}

	public final void abortCallback() {
		// Drops everything pushed since beginCallback, then frees the lock.
		interpreter.stack.removeAllElements();
		lock.end();
	}

	public final void postStatus(int slot, int code) {
		// Example: a stack of [5, "x"] with code 2 gives the status {2, 5, "x"}, appended after
		// the earlier statuses of that slot; the stack is left empty.
		Vector pushed = interpreter.stack;
		pushed.insertElementAt(new Integer(code), 0);
		Object[] status = new Object[pushed.size()];
		pushed.copyInto(status);
		pushed.removeAllElements();
		// The per-slot vectors are created and appended to under the statuses monitor.
		synchronized (statuses) {
			Vector posted = (Vector) statuses.get(new Integer(slot));
			if (posted == null) {
				posted = new Vector();
				statuses.put(new Integer(slot), posted);
			}
			posted.addElement(status);
		}
		// Ends the lock taken by beginCallback for this post.
		lock.end();
	}

	public final void release(int slot) {
		// Drops every status posted to the slot.
		statuses.remove(new Integer(slot));
	}

	// connection

	public static int connectionMode(String url, String method) {
		// https URLs also start with "http". Example: an http URL with POST gives READ_WRITE; with
		// GET, or with a URL of another scheme, the result is READ.
		return url.startsWith("http") && !HttpConnection.GET.equals(method) ? Connector.READ_WRITE : Connector.READ;
	}

	public static InflaterStream openConnection(Object[] params, int[] flags, int mode) {
		// A non-empty byte array in params[64] makes the method POST; an empty one makes it GET.
		InflaterStream s = new InflaterStream(params, flags, mode);
		GameEngine engine = new GameEngine(mode);
		engine.stream = s;
		engine.task = engine;
		engine.taskName = ((byte[]) params[64]).length > 0 ? HttpConnection.POST : HttpConnection.GET;
		engine.taskArgs = params;
		engine.taskFlags = flags;
		s.attach(engine, 0);
		// Returns the stream without waiting for the request; readers wait on the stream until it
		// is notified.
		new DispatchThread(engine).start();
		return s;
	}

	public static GameEngine getTask(GameEngine engine) {
		return engine.task;
	}

	public static String getTaskName(GameEngine engine) {
		return engine.taskName;
	}

	public static Object[] getTaskArgs(GameEngine engine) {
		return engine.taskArgs;
	}

	public static int[] getTaskFlags(GameEngine engine) {
		return engine.taskFlags;
	}

	public final synchronized void execute(String method, Object[] params, int[] flags) {
		try {
			// params[53] is used as the URL, and a non-zero flags[37] asks Connector.open for
			// timeout exceptions.
			connection = (HttpConnection) Connector.open((String) params[53], mode, flags[37] != 0);
			connection.setRequestMethod(method);
			// The Referer header is sent only when params[42] is set.
			if (params[42] != null) {
				connection.setRequestProperty("Referer", (String) params[42]);
			}
			byte[] body = (byte[]) params[64];
			// A body is written only when it is non-empty, so GET requests send none.
			if (body.length > 0) {
				OutputStream out = connection.openOutputStream();
				out.write(body);
				out.close();
			}
			input = connection.openInputStream();
			readable = true;
		} catch (IOException e) {
			// An IOException at any step is kept for process rather than thrown, so isReady still
			// becomes true.
			failure = e;
		}
		// Wakes readers in waitFor whether the request opened or failed.
		synchronized (stream) {
			stream.notifyAll();
		}
	}

	public final boolean isReady() {
		return readable || failure != null;
	}

	public final synchronized void process(InflaterStream s) {
		// Until a buffer exists and execute has ended, nothing happens; the stream is already off
		// the queue, so it must be submitted again to be read.
		if (s.buffer == null || !isReady()) {
			return;
		}
		try {
			if (failure != null) {
				// A stored failure goes to the catch below, so the stream ends as failed.
				throw failure;
			}
			int n = input.read(s.buffer, s.readPos, s.writePos);
			// A read of -1 ends the stream normally; any other count is passed to signal.
			if (n < 0) {
				closeStream(s, false);
			} else {
				s.signal(n);
			}
		} catch (IOException e) {
			closeStream(s, true);
		}
	}

	private synchronized void disconnect() {
		// After this, isReady is false unless a failure was stored. Close errors are ignored, and
		// both fields are cleared either way.
		readable = false;
		try {
			if (input != null) {
				input.close();
			}
			if (connection != null) {
				connection.close();
			}
		} catch (IOException e) {
		}
		input = null;
		connection = null;
	}

	// the inflating stream, fed the next block of this engine's input
	public final InflaterStream fetchInput(boolean next) throws IOException {
		// One inflater per engine, with a 0x8000-byte buffer, made on first use and reused after
		// that.
		if (inflater == null) {
			inflater = new InflaterStream(0x8000);
			inflater.attach(this, 0);
		}
		if (next) {
			// Each call with next set reads one block of at most 1024 bytes from the response
			// input, which must be open. End of input throws EOFException rather than giving an
			// empty source.
			byte[] block = new byte[1024];
			int n = input.read(block);
			if (n < 0) {
				throw new EOFException();
			}
			inflater.setSourceBuffer(block, 0, n);
		}
		return inflater;
	}

	// resources

	public static byte[] resourceData() throws IOException {
		// Read once and cached; the loop ends when read returns -1 or 0.
		if (resources == null) {
			InputStream in = GameEngine.class.getResourceAsStream("/resources.bin");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int n;
			while ((n = in.read(b)) > 0) {
				out.write(b, 0, n);
			}
			in.close();
			resources = out.toByteArray();
		}
		return resources;
	}

	public static void skipFully(DataInputStream in, int n) throws IOException {
		// skipBytes may skip fewer bytes than asked: with n of 10, skipping 6 and then 4 ends the
		// loop. A skip of 0 is taken as the end of the data.
		while (n > 0) {
			int skipped = in.skipBytes(n);
			if (skipped <= 0) {
				throw new EOFException();
			}
			n -= skipped;
		}
	}

	// store: a record holds its key, then the data

	public static String typeName(int type) {
		// Example: typeName(3) is "engine3", and encode(3, "a") is "3:a".
		return "engine" + type;
	}

	public static String encode(int type, String key) {
		return type + ":" + key;
	}

	public final void save(String name, String key, byte[] data, int off, int len) throws IOException {
		// A record is writeUTF(key), a two-byte length followed by the key, then the len bytes of
		// data, so a reader gets the key back with readUTF.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(key);
		out.write(data, off, len);
		byte[] record = bytes.toByteArray();
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			try {
				RecordEnumeration records = rs.enumerateRecords(null, null, false);
				int id = 0;
				// Scans the key of every record. RMS record ids start at 1, so an id of 0 means no
				// match. The first match is overwritten; otherwise a new record is added.
				while (id == 0 && records.hasNextElement()) {
					int next = records.nextRecordId();
					if (key.equals(new DataInputStream(new ByteArrayInputStream(rs.getRecord(next))).readUTF())) {
						id = next;
					}
				}
				records.destroy();
				if (id > 0) {
					rs.setRecord(id, record, 0, record.length);
				} else {
					rs.addRecord(record, 0, record.length);
				}
			} finally {
				// The store is closed even when a step throws.
				rs.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			// Record store errors reach callers as an IOException carrying the exception's text.
			throw new IOException(e.toString());
		}
	}
}
