/*
 * Runs one network request on its own thread and delivers the result to the script interpreter
 * through a registered callback. The constructor registers the callback kind and files the request
 * in GameEngine.activeRequests under a new id. The thread's run attaches itself, calls execute to
 * open the connection and pass the stream to the subclass's readResponse, and then releases the
 * callback and removes the entry. Subclasses can push a code, text and string values with
 * parseResponse or sendResponse, and run reports errors through onFailure. cancel sets a flag that
 * stops reading, failure reporting and callback delivery.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public abstract class NetworkRequest extends Thread {

    public String url;
    public String payloadText;
    public String referrer;
    public boolean secure;
    public int overrideCode;
    public InflaterStream stream;
    public boolean cancelled;
    public int timeout;
    /**
     * Handle returned by GameEngine.registerCallback; when it is 0, sendResponse, sendStatus and
     * unregister do nothing.
     */
    public int kind;
    public Integer requestId;

    private static int nextId;

    public void sendResponse(int code, String text, Vector values) {
        if (kind == 0) {
            return;
        }

        GameEngine.scheduler.beginCallback();

        // The cancelled check comes after beginCallback, so a cancelled request closes the opened
        // callback with abortCallback instead of pushing results.
        if (cancelled) {
            GameEngine.scheduler.abortCallback();
            return;
        }

        GameEngine.interpreter.pushInt(code);
        GameEngine.interpreter.pushValue(GameEngine.interpreter.internString(text));

        // With no values the third result is 0 instead of an array.
        if (values == null || values.isEmpty()) {
            GameEngine.interpreter.pushValue(0);
            return;
        }

        GameEngine.interpreter.beginArray(values.size());

        for (Enumeration e = values.elements(); e.hasMoreElements(); ) {
            GameEngine.interpreter.addString((String) e.nextElement());
        }

        GameEngine.interpreter.pushValue(GameEngine.currentArray());
    }

    public abstract void readResponse(DataInputStream is) throws IOException;

    public final void parseResponse(DataInputStream is) throws IOException {
        int code = is.readShort();
        // The first string is read and discarded.
        is.readUTF();
        String text = is.readUTF();
        // The stored count is of pairs, so 3 on the wire reads 6 strings.
        int numValues = is.readShort() << 1;
        Vector values = new Vector(numValues);

        for (int i = 0; i < numValues; i++) {
            values.addElement(is.readUTF());
        }

        sendResponse(code, text, values);
    }

    public final void sendStatus(int code) {
        if (kind != 0) {
            GameEngine.scheduler.postStatus(GameEngine.callbackSlot(kind), code);
        }
    }

    public abstract void onFailure(int code, String text);

    public void run() {
        try {
            GameEngine.attachThread();
            execute();
        } catch (Exception e) {
            if (!cancelled) {
                System.out.println("exception in network request thread, stack trace follows");
                e.printStackTrace();
                String msg = e.getMessage();
                onFailure(0, msg == null ? e.toString() : msg);
            }
        }

        // Reached both after success and after a caught exception, so the callback and the
        // active-request entry are released in both cases.
        GameEngine.releaseCallback(kind);
        GameEngine.activeRequests.remove(requestId);
    }

    public void execute() throws IOException {
        // connection parameters are passed by fixed slot index
        Object[] params = new Object[81];
        int[] flags = new int[81];

        if (payloadText == null) {
            // Defaulting to an empty string lets getBytes below run when no payload was given.
            payloadText = "";
        }

        params[64] = payloadText.getBytes();
        flags[65] = secure ? 1 : 0;
        flags[29] = referrer != null ? 3 : 1;
        params[42] = referrer;
        flags[37] = timeout;
        params[53] = url;

        // A nonzero overrideCode replaces the mode that GameEngine.connectionMode would choose
        // from the URL.
        stream = GameEngine.openConnection(params, flags, overrideCode != 0 ? overrideCode : GameEngine.connectionMode(url, (String) null));

        try {
            if (!cancelled) {
                readResponse(new DataInputStream(wrapStream(stream)));
            }
        } finally {
            // The stream is closed even when the request was cancelled or readResponse throws.
            stream.close();
        }
    }

    /**
     * Hook for subclasses to wrap the raw connection stream before it is read as a
     * DataInputStream; by default it returns the stream unchanged.
     */
    public InputStream wrapStream(InputStream stream) {
        return stream;
    }

    /**
     * Only sets the flag; the thread keeps running, and the checks in execute, run and
     * sendResponse decide what is skipped.
     */
    public void cancel() {
        cancelled = true;
    }

    public NetworkRequest(String url, int kind) {
        this.url = url;
        this.kind = GameEngine.registerCallback(kind);

        // Ids come from a static counter shared by all requests, so each new request gets the next
        // integer.
        requestId = new Integer(++nextId);
        GameEngine.activeRequests.put(requestId, this);
    }

    public NetworkRequest(String url, int kind, String payloadText, String referrer, boolean secure, int timeout) {
        this(url, kind);
        this.payloadText = payloadText;
        this.referrer = referrer;
        this.secure = secure;
        this.timeout = timeout;
    }

    public NetworkRequest(String url, int kind, int encoded, String referrer, boolean secure, int timeout) {
        this(url, kind, joinPairs(encoded), referrer, secure, timeout);
    }

    public NetworkRequest(String url, int kind, int overrideCode) {
        this(url, 0, null, null, true, 0);
        this.overrideCode = 1;
    }

    // builds "key:value" lines from the pairs stored in the given table
    private static String joinPairs(int encoded) {
        // A zero handle means no payload, and execute later turns the null into an empty string.
        if (encoded == 0) {
            return null;
        }

        StringBuffer buffer = new StringBuffer();
        int size = GameEngine.tableSize(encoded);
        GameEngine.interpreter.loadTable(encoded);

        // A table of four entries a, b, c, d gives "a:b\nc:d"; with an odd size the last entry is
        // left out.
        for (int i = 0; i < size >> 1; i++) {
            if (buffer.length() != 0) {
                buffer.append('\n');
            }

            buffer.append(GameEngine.interpreter.stringAt(GameEngine.slots[GameEngine.slotBase + (i << 1)]));
            buffer.append(':');
            buffer.append(GameEngine.interpreter.stringAt(GameEngine.slots[GameEngine.slotBase + (i << 1) + 1]));
        }

        return buffer.toString();
    }

    public final void unregister() {
        if (kind != 0) {
            GameEngine.scheduler.release(GameEngine.callbackSlot(kind));
        }
    }
}
