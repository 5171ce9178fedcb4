/*
 * Reads a network response in one of two modes chosen by the constructor: mode -1 inflates the
 * stream and parses a sequence of tagged commands, while any other mode checks an encoding byte
 * and relays the rest of the body in raw chunks. Each decoded item is pushed onto the engine
 * interpreter and announced through sendStatus with a mode-specific code, after the cancelled flag
 * is rechecked under the engine lock. Failures and the response header are reported through
 * onFailure and sendResponse, whose status codes also depend on the mode.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

public class ProtocolReader extends NetworkRequest {

	public int mode;

	public final InputStream wrapStream(InputStream s) {
		// Mode -1 wraps the input in an InflaterStream; any other mode keeps the base class
		// wrapping.
		if (mode != -1) {
			return super.wrapStream(s);
		}

		return new InflaterStream(s);
	}

	public final void readResponse(DataInputStream in)
			throws IOException {

		if (mode != -1) {
			// A leading byte other than 1 aborts through onFailure before anything is parsed, in
			// both modes.
			if (in.readByte() != 1) {
				onFailure(0, "Unsupported encoding");
				return;
			}
			parseResponse(in);
			if (cancelled) {
				return;
			}
			// One byte between the parsed header and the body is discarded before raw relaying
			// starts.
			in.read(); // Skip one byte
			relayStream(in);
			return;
		}

		// Names from command 2 are kept here so a later command 4 pushes them again in last-in,
		// first-out order.
		Stack saved = new Stack();

		if (in.readByte() != 1) {
			onFailure(0, "Unsupported encoding");
			return;
		}

		parseResponse(in);
		if (cancelled) {
			return;
		}

		byte parameter;
		do {
			int status = 0;
			String string = null;
			String[] strings = null;
			int stringscount = 0;

			// Payload fields are read before the lock is taken, so the blocking reads happen
			// outside it.
			parameter = in.readByte();

			switch (parameter) {
			case 2:
				status = 23;

				string = in.readUTF();

				stringscount = in.readShort();
				// Each count covers a pair of strings, so a count of 3 reads 6 strings; a count of
				// zero or less leaves strings null and pushes 0 instead of a list.
				int totalstrings = stringscount << 1;

				if (stringscount > 0) {
					strings = new String[totalstrings];

					for (int i = 0; i < totalstrings; i++) {
						strings[i] = in.readUTF();
					}
				}
				break;

			case 3:
				status = 24;

				string = in.readUTF();
				break;

			case 4:
				status = 25;
				break;

			case 5:
				status = 26;
				break;

			case 6:
				status = 27;

				string = in.readUTF();
				break;
			}

			GameEngine.lock.begin();
			// Rechecked under the lock, since cancellation may have happened during the reads.
			if (cancelled) {
				GameEngine.lock.end();
				return;
			}

			switch (parameter) {
			case 1:
				sendStatus(22);
				break;

			case 2:
				// Name followed by an optional list of strings
				saved.push(string);

				GameEngine.interpreter.push(GameEngine.interpreter.addString(string));

				if (strings != null) {
					GameEngine.interpreter.setCount(strings.length);
					for (int i = 0; i < strings.length; i++) {
						GameEngine.interpreter.writeString(strings[i]);
					}
					GameEngine.interpreter.push(GameEngine.currentList());
				} else {
					GameEngine.interpreter.push(0);
				}

				sendStatus(status);
				break;

			case 3:
				GameEngine.interpreter.push(GameEngine.interpreter.addString(string));
				sendStatus(status);
				break;

			case 4:
				// Pop the last pushed name
				GameEngine.interpreter.push(GameEngine.interpreter.addString((String)saved.pop()));
				sendStatus(status);
				break;

			case 5:
				// End marker
				sendStatus(status);
				break;

			case 6:
				// Receive error
				GameEngine.interpreter.push(GameEngine.interpreter.addString(string));
				sendStatus(status);
				break;

			default:
				// Receive unsupported command
				GameEngine.interpreter.push(GameEngine.interpreter.addString("Protocol error (" + parameter + ")"));
				sendStatus(27);
				// Forcing 6 ends the loop the same way a received error does.
				parameter = 6;
				break;
			}
		} while (!cancelled && parameter != 5 && parameter != 6);
	}

	public void onFailure(int code, String message) {
		GameEngine.lock.begin();
		if (cancelled) {
			GameEngine.lock.end();
			return;
		}

		GameEngine.interpreter.push(GameEngine.interpreter.addString(message != null ? message : "Unspecified error"));
		GameEngine.interpreter.pushFlag(0);
		sendStatus(mode != -1 ? 7 : 27);
	}

	public void relayStream(DataInputStream in) throws IOException {
		byte[] buf = new byte[10240];

		while (!cancelled) {
			int read;
			try {
				read = in.read(buf);
			} catch (EOFException e) {
				read = -1;
			}

			GameEngine.lock.begin();
			if (cancelled) {
				GameEngine.lock.end();
				return;
			}

			// A zero or negative read, including an EOFException, ends the body with status 6;
			// each nonempty chunk is pushed as bytes with status 5.
			if (read <= 0) {
				sendStatus(6);
				return;
			}

			GameEngine.interpreter.push(GameEngine.interpreter.addBytes(buf, 0, read));
			sendStatus(5);
		}
	}

	public void sendResponse(int code, String message, Vector headers) {
		super.sendResponse(code, message, headers);
		if (!cancelled) {
			sendStatus(mode != -1 ? 4 : 21);
		}
	}

	public ProtocolReader(String url, int kind, int encoded, String referrer, boolean secure) {
		super(url, kind, encoded, referrer, secure, 0);
	}

	/**
	 * Only this constructor sets mode -1; the others leave the field at 0.
	 */
	public ProtocolReader(String url, int kind, int encoded, String referrer, boolean secure, String sstream) {
		super(url, kind, encoded, referrer, secure, 1);
		this.mode = -1;
	}

	public ProtocolReader(String url, int kind, String payloadText) {
		super(url, kind, payloadText, null, true, 0);
	}

	public ProtocolReader(String url) {
		super(url, 0, 1);
	}

}
