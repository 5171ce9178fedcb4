/*
 * Serves as an InputStream and DataInput whose behaviour is set by the constructor's mode. Mode 3
 * reads a wrapped stream and decodes shorts, chars and ints as 7-bit varints. Mode 2 inflates raw
 * DEFLATE data, taken from a byte array given through setSourceBuffer, into a circular history
 * window. Mode 1 hands read requests to GameEngine and polls until signal reports completion. Mode
 * -1 buffers a wrapped stream 1024 bytes at a time, and mode 0, built by openResource, reads a
 * bounded slice of GameEngine resource data. Fields such as position, length, writePos and buffer
 * mean different things in each mode.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class InflaterStream extends InputStream implements DataInput {

	/**
	 * Base match lengths for length symbols 257 to 285, indexed by symbol minus 257: index 0 is 3,
	 * index 12 is 19 and index 28 is 258.
	 */
	public static int[] lengthBase = new int[29];
	/**
	 * Base distances for distance symbols 0 to 29, such as 1, 2, 3, 4, 5, 7 and 9 for symbols 0 to
	 * 6.
	 */
	public static int[] distanceBase = new int[30];
	/**
	 * In mode 2 this is the next output slot in window; in mode 1 it is the requested count until
	 * signal overwrites it with the delivered count.
	 */
	public int writePos;
	public int readPos;
	/**
	 * In mode 2 this is what remains of the current match or stored block; in mode 0 it is the
	 * slice size; in mode -1 it is the read index into buffer.
	 */
	public int length;
	public byte[] window;
	public short[] literalTree;
	public short[] distanceTree;
	public byte[] codeLengths;
	public int windowSize;
	public int blockState;
	public int bitBuffer;
	public int limitPos;
	public int bitCount;
	public int lastBlockFlag;
	public GameEngine owner;
	public int mode;
	public Object[] state;
	public int[] flags;
	public Hashtable attributes;
	public DataInputStream dataIn;
	public InputStream source;
	public InflaterStream next;
	public int position;
	public byte[] buffer;
	public int bufStart;
	public int bufEnd;
	public long startTime;
	public boolean closed;
	public boolean interrupted;

	/**
	 * In the bounded modes it returns -1 without consuming anything when fewer than 4 bytes are
	 * left in the slice.
	 */
	public final int readInt() throws IOException {
		if(mode == 3) {
			return readVarint();
		}
		if(position + 4 > length)
			return -1;
		position += 4;
		return dataIn.readInt();
	}

	/**
	 * Supplies compressed input for mode 2, with bufEnd exclusive; readInputByte consumes it by
	 * advancing bufStart.
	 */
	public final void setSourceBuffer(byte[] b, int off, int len) {
		buffer = b;
		bufStart = off;
		bufEnd = off + len;
	}

	/**
	 * Returns -1 at the end of the slice, otherwise a signed byte from -128 to 127.
	 */
	public final int readBufferedByte() throws IOException {
		if(position == length)
			return -1;
		position++;
		return dataIn.readByte();
	}

	public final int readUnsignedByte() throws IOException {
		return readRawByte();
	}

	/**
	 * close declares no exception, so any Throwable from a mode-specific close is rethrown
	 * unchecked.
	 */
	public final void close() {
		try {
			if(mode == 3) {
				source.close();
			} else if(mode == 2) {
				super.close();
			} else if(mode == 1) {
				GameEngine.closeStream(this, false);
			} else if(mode == -1) {
				source.close();
			} else {
				dataIn.close();
				dataIn = null;
			}
		} catch(Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	// Builds a decoding tree of node pairs; leaves hold the symbol with bit 15 set.
	private static void buildTree(byte[] codes, int symbolCount, short[] tree) {
		// Codes are canonical: they are handed out in order of length, and within a length in
		// order of symbol. For lengths A=1, B=2, C=2 the result is A=0, B=10, C=11. Slots tree[n]
		// and tree[n+1] hold the children of a pair for bits 0 and 1, and 0 marks an empty slot.
		for(int node = 0; node < tree.length; node++)
			tree[node] = 0;

		// The root pair uses slots 0 and 1, so new pairs start at 2 and no child pointer can be 0.
		short nextNode = 2;
		int code = 0;
		for(int len = 1; len <= 16; len++) {
			for(short sym = 0; sym < symbolCount; sym++) {
				if(codes[sym] == len) {
					int treeNode = 0;
					int depth = len - 1;
					// Walks the code from its most significant bit, creating pairs where none
					// exist yet.
					while(depth >= 0) {
						if((code & 1 << depth) != 0)
							treeNode++;
						if(depth == 0)
							break;
						if(tree[treeNode] == 0) {
							if(nextNode + 1 >= tree.length)
								throw sneakyThrow(new IOException());
							tree[treeNode] = nextNode;
							treeNode = nextNode;
							nextNode += 2;
							depth--;
							continue;
						}
						treeNode = tree[treeNode];
						// A negative slot is already a leaf, so the new code would extend a
						// shorter one; this throws.
						if(treeNode < 0)
							throw sneakyThrow(new IOException());
						depth--;
					}
					// An occupied final slot means the lengths describe more codes than fit, which
					// throws.
					if(tree[treeNode] != 0)
						throw sneakyThrow(new IOException());
					tree[treeNode] = (short) (sym | 0x8000);
					code++;
				}
			}
			// Doubling after each length keeps the next longer codes from starting with any code
			// already assigned.
			code <<= 1;
		}

	}

	/**
	 * Consumes bits least significant first, one input byte at a time, until it lands on a leaf.
	 * The low 12 bits of the leaf hold the symbol, which is at most 287. Landing on an empty slot
	 * means the bits match no code.
	 */
	private int decodeSymbol(short[] tree) throws IOException {
		int node = 0;
		for(;;) {
			if(node < 0) {
				return node & 0xfff;
			}
			if(bitCount == 0) {
				bitBuffer = readInputByte();
				bitCount = 8;
			}
			if((bitBuffer & 1) == 0) {
				node = tree[node];
			} else {
				node = tree[node + 1];
			}
			bitBuffer >>>= 1;
			bitCount--;
			if(node == 0)
				throw new IOException();
		}
	}

	public InflaterStream() {
	}

	public InflaterStream(InputStream source, int ignored) {
		mode = 3;
		this.source = source;
	}

	/**
	 * Tree sizes follow the symbol counts: 288 literal symbols need 287 pairs (574 slots), and 32
	 * distance symbols need 31 pairs (62 slots). State 6 makes the first read start with a block
	 * header.
	 */
	public InflaterStream(byte[] window) {
		mode = 2;
		blockState = 6;
		literalTree = new short[574];
		distanceTree = new short[62];
		codeLengths = new byte[288];
		this.window = window;
		windowSize = window.length;
		// the shared base tables are filled on first use
		if(distanceBase[0] == 0) {
			distanceBase[0] = 1;
			distanceBase[1] = 2;
			// Each step adds half an extra bit of range, giving 3, 4, 5, 7, 9, 13 and so on.
			for(int i = 1; i < 29; i++)
				distanceBase[i + 1] = (1 << (i >> 1)) + (1 << (i - 1 >> 1)) + 1;
			int base = 3;
			for(int i = 0; i < 28; i++) {
				lengthBase[i] = base;
				// The first 8 codes step by 1, then by 2, 4, 8 and 16 for each group of four
				// codes.
				base += i < 8 ? 1 : 1 << (i - 4 >> 2);
			}
			lengthBase[28] = 258;
		}
	}

	/**
	 * The table stores a skip count, then an entry count N and N 6-byte entries, each a short and
	 * a data size. Worked example: N=3 and index 1 gives 3*6-6 = 12, and the loop adds size0-6.
	 * That skips the 6 bytes of entry 2 plus the data of entry 0.
	 */
	public static InflaterStream openResource(int id) throws IOException {
		InflaterStream stream = new InflaterStream();
		int index = id & 0x7fff;
		stream.dataIn = new DataInputStream(new ByteArrayInputStream(GameEngine.resourceData()));
		GameEngine.skipFully(stream.dataIn, stream.dataIn.readShort());
		// bytes to skip: the rest of the entry table plus the data of the preceding entries
		int offset = stream.dataIn.readShort() * 6 - 6;
		for(int i = 0; i < index; i++) {
			stream.dataIn.readShort();
			offset += stream.dataIn.readInt() - 6;
		}
		stream.dataIn.readShort();
		stream.length = stream.dataIn.readInt();
		GameEngine.skipFully(stream.dataIn, offset);
		return stream;
	}

	/**
	 * Returns -1 when fewer than 2 bytes remain, otherwise a signed short.
	 */
	public final int readNextShort() throws IOException {
		if(position + 2 > length)
			return -1;
		position += 2;
		return dataIn.readShort();
	}

	public final byte readByte() throws IOException {
		return (byte) readRawByte();
	}

	public final short readShort() throws IOException {
		return (short) readVarint();
	}

	/**
	 * InputStream.skip reads and discards through this class's read(byte[], int, int), so skipping
	 * follows the active mode.
	 */
	public final int skipBytes(int n) throws IOException {
		return (int) skip(n);
	}

	public final long readLong() throws IOException {
		if(mode == 3)
			return -1;
		if(position + 8 > length)
			return -1;
		position += 8;
		return dataIn.readLong();
	}

	/**
	 * Always allocates 32768 bytes, the largest DEFLATE distance, whatever the argument.
	 */
	public InflaterStream(int size) {
		this(new byte[0x8000]);
	}

	/**
	 * Symbols 0 to 15 are lengths. Symbol 16 repeats the previous length 3 to 6 times, 17 writes 3
	 * to 10 zeros and 18 writes 11 to 138 zeros; for example, 18 with extra bits 5 gives 16 zeros.
	 * A 16 with no previous length, or a run past count, throws.
	 */
	private byte[] readCodeLengths(short[] codeTree, int count)
			throws IOException {
		byte[] codes = new byte[count];
		for(int i = 0; i < count;) {
			int symbol;
			if((symbol = decodeSymbol(codeTree)) < 16) {
				codes[i++] = (byte) symbol;
				continue;
			}
			int repeatLength;
			byte repeatValue = 0;
			if(symbol == 16) {
				if(i == 0)
					throw new IOException();
				repeatValue = codes[i - 1];
				repeatLength = readBits(2) + 3;
			} else {
				if(symbol == 17) {
					repeatLength = readBits(3) + 3;
				} else {
					repeatLength = readBits(7) + 11;
				}
			}
			if(repeatLength > count - i)
				throw new IOException();
			for(int copies = 0; copies < repeatLength; copies++)
				codes[i++] = repeatValue;

		}

		return codes;
	}

	public final String readUTF() {
		return null;
	}

	/**
	 * Each byte becomes one char with no charset decoding. The '\n' is dropped, and null is
	 * returned only when the stream ends before any byte is read.
	 */
	public final String readLine() throws IOException {
		StringBuffer line = new StringBuffer();
		int c;
		while((c = read()) >= 0 && c != '\n')
			line.append((char) c);
		return c < 0 && line.length() == 0 ? null : line.toString();
	}

	public final float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	public final double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	/**
	 * Blocks in owner.fetchInput until compressed input is available, and counts each consumed
	 * byte in position.
	 */
	private int readInputByte() throws IOException {
		while(bufStart >= bufEnd) {
			owner.fetchInput(true);
		}
		position++;
		return buffer[bufStart++] & 0xff;
	}

	// 7 bits per byte, most significant group first, high bit marks continuation
	private int readVarint() throws IOException {
		// Example: bytes 0x81 0x00 give 1, then 1<<7 | 0 = 128.
		int b = readRawByte();
		int value = b & 0x7f;
		while((b & 0x80) != 0) {
			value <<= 7;
			b = readRawByte();
			value |= b & 0x7f;
		}
		return value;
	}

	public final void readFully(byte dest[], int offset, int len)
			throws IOException {
		// read may return fewer bytes than asked for, so this loops until len is covered. It
		// throws EOFException at an early end, leaving the bytes already copied in dest.
		for(int n; len > 0; offset += n, len -= n)
			if((n = source.read(dest, offset, len)) < 0)
				throw new EOFException();
	}

	public final char readChar() throws IOException {
		return (char) readVarint();
	}

	public final void readFully(byte dest[]) throws IOException {
		readFully(dest, 0, dest.length);
	}

	private int readRawByte() throws IOException {
		int b;
		if((b = source.read()) == -1)
			throw new EOFException();
		return b;
	}

	/**
	 * The one-byte window is scratch space for read(). The Hashtable in state[9] is taken over and
	 * its slot cleared, and blockState keeps the connection-mode argument.
	 */
	public InflaterStream(Object[] state, int[] flags, int connectionMode) {
		window = new byte[1];
		mode = 1;
		this.state = state;
		this.flags = flags;
		blockState = connectionMode;
		flags[46] = 0;
		attributes = (Hashtable) state[9];
		state[9] = null;
	}

	private boolean copyFromWindow() {
		// Copies one byte at a time because source and target overlap when distance is below
		// length; distance 1 with length 4 repeats the last byte four times. When the match
		// finishes, length is left at -1, which inflateBlock treats like 0.
		for(; length-- > 0;) {
			window[writePos++] = window[readPos++];
			if(readPos == windowSize)
				readPos = 0;
			// Stopping at limitPos leaves the rest of the match in length, and the next call
			// resumes it.
			if(limitPos == writePos)
				return true;
		}
		return false;
	}

	public final int read() throws IOException {
		if(mode == 3)
			return source.read();
		if(mode == 2) {
			// A one-byte mode 2 read leaves its byte just before writePos.
			if(read(null, 0, 1) < 1)
				return -1;
			return window[writePos - 1] & 0xff;
		}
		if(mode == 1) {
			if(read(window, 0, 1) < 0)
				return -1;
			else
				return window[0] & 0xff;
		}
		if(mode == -1) {
			// Here position holds how many bytes buffer contains and length is the next index to
			// read, so both being equal means the buffer needs a refill.
			if(length == position) {
				int n = source.read(buffer);
				if(n < 0)
					return -1;
				position = n;
				length = 0;
			}
			return buffer[length++] & 0xff;
		}
		int data;
		if((data = dataIn.read()) < 0) {
			return -1;
		} else {
			position++;
			return data;
		}
	}

	/**
	 * Marks a mode 1 request as done: a null buffer tells the polling loop in read to return
	 * writePos bytes, and notifyAll wakes threads waiting on this monitor.
	 */
	public final synchronized void signal(int offset) {
		writePos = offset;
		buffer = null;
		notifyAll();
	}

	public final boolean readBoolean() throws IOException {
		return readRawByte() != 0;
	}

	// Decodes symbols until the block ends (false) or the output limit is reached (true).
	private boolean inflateBlock() throws IOException {
		// Finishes a match cut short by the previous call's output limit before decoding new
		// symbols.
		if(length > 0 && copyFromWindow())
			return true;

		short value;
		while((value = (short) decodeSymbol(literalTree)) != 256) {
			if(value > 256) {
				// Symbols 265 to 284 carry (code>>2)-1 extra bits. For example, 269 gives code 12,
				// base 19 and 2 extra bits, so lengths 19 to 22.
				int lengthCode = value - 257;
				if(lengthCode >= lengthBase.length)
					throw new IOException();
				length = lengthBase[lengthCode];
				if(lengthCode > 7 && lengthCode != 28) {
					int extra = (lengthCode >> 2) - 1;
					length += readBits(extra);
				}
				value = (short) decodeSymbol(distanceTree);
				if(value >= distanceBase.length)
					throw new IOException();
				int distance = distanceBase[value];
				// Distance symbols above 3 carry (value>>1)-1 extra bits; symbol 6 gives base 9
				// plus 2 bits, so distances 9 to 12.
				if(value > 3) {
					int extra = (value >> 1) - 1;
					distance += readBits(extra);
				}
				if(distance > windowSize)
					throw new IOException();
				// A negative source position wraps to the end of the circular window.
				readPos = writePos - distance;
				if(readPos < 0)
					readPos = windowSize + readPos;
				if(copyFromWindow())
					return true;
			} else {
				window[writePos++] = (byte) value;
			}
			if(limitPos == writePos)
				return true;
		}
		return false;
	}

	public final void markStart() {
		startTime = System.currentTimeMillis();
	}

	/**
	 * Bits are read least significant first and share bitBuffer with decodeSymbol, so Huffman
	 * codes and extra bits can share one byte. For example, readBits(3) on buffered bits 101
	 * returns 5.
	 */
	private int readBits(int count) throws IOException {
		int bits = 0;
		for(int i = 0; i < count; i++) {
			if(bitCount == 0) {
				bitBuffer = readInputByte();
				bitCount = 8;
			}
			bits |= (bitBuffer & 1) << i;
			bitBuffer >>>= 1;
			bitCount--;
		}

		return bits;
	}

	public final int read(byte[] dest, int offset, int count) {
		try {
			if(mode == 3)
				return super.read(dest, offset, count);
			if(mode == 2) {
				position = 0;
				// A full window wraps back to 0, so output never crosses the array end. One call
				// returns at most windowSize - writePos bytes.
				if(writePos == windowSize)
					writePos = 0;
				int maxCopy = windowSize - writePos;
				if(count < maxCopy)
					maxCopy = count;
				limitPos = writePos + maxCopy;
				int prevPos = writePos;
				// block states: 0/3 stored, 1/4 fixed codes, 2/5 dynamic codes, 6 start, 7 finished
				inflate: while(limitPos != writePos && bufStart < bufEnd) {
					switch(blockState) {
					case 0: {
						// A stored block starts on a byte boundary, so leftover bits are dropped.
						// LEN is then read little-endian and the following 16 bits are skipped.
						bitCount = 0;
						length = readBits(16);
						readBits(16);
						blockState = 3;
					}

					case 3:
						while(length > 0) {
							length--;
							window[writePos++] = (byte) readInputByte();
							if(limitPos == writePos)
								break inflate;
						}
						break;

					case 1: {
						// These are the standard fixed code lengths: 8, 9, 7 and 8 bits for the
						// four literal ranges and 5 bits for every distance.
						int i;
						for(i = 0; i < 144; i++)
							codeLengths[i] = 8;

						for(; i < 256; i++)
							codeLengths[i] = 9;

						for(; i < 280; i++)
							codeLengths[i] = 7;

						for(; i < 288; i++)
							codeLengths[i] = 8;

						buildTree(codeLengths, 288, literalTree);
						for(int k = 0; k < 32; k++)
							codeLengths[k] = 5;

						buildTree(codeLengths, 32, distanceTree);
						blockState = 4;
					}

					case 4:
						if(inflateBlock())
							break inflate;
						break;

					case 2: {
						int literalCount = readBits(5) + 257;
						int distanceCount = readBits(5) + 1;
						int codeLengthCount = readBits(4) + 4;
						for(int l = 0; l < 19; l++) {
							int index;
							// This produces the DEFLATE header order 16, 17, 18, 0, 8, 7, 9, 6,
							// 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15. Lengths not present in the
							// header stay 0.
							if(l < 3)
								index = l + 16;
							else if(l == 3)
								index = 0;
							else
								index = (l & 1) != 1 ? 8 + (l - 4 >>> 1) : 7 - (l - 5 >>> 1);
							byte codeLength;
							if(l < codeLengthCount)
								codeLength = (byte) readBits(3);
							else
								codeLength = 0;
							codeLengths[index] = codeLength;
						}

						short[] codeTree = new short[36];
						buildTree(codeLengths, 19, codeTree);
						// Literal and distance lengths are decoded as one sequence, so a repeat
						// run can span the boundary between them.
						byte[] literalCodeLengths = readCodeLengths(codeTree, literalCount + distanceCount);
						buildTree(literalCodeLengths, literalCount, literalTree);
						byte[] distanceCodeLengths = new byte[distanceCount];
						System.arraycopy(literalCodeLengths, literalCount, distanceCodeLengths, 0, distanceCount);
						buildTree(distanceCodeLengths, distanceCount, distanceTree);
						blockState = 5;
					}

					case 5:
						if(inflateBlock())
							break inflate;
						break;

					case 7:
						// After the final block every call returns 0, which read() turns into -1.
						return 0;

					default:
						break;
					}
					// Reaching this point means the current block ended, or the stream is
					// starting. The next 3 bits are the last-block flag followed by the 2-bit
					// block type.
					if(lastBlockFlag == 1) {
						blockState = 7;
						break;
					}
					lastBlockFlag = readBits(1);
					blockState = readBits(2);
				}
				if(dest != null)
					System.arraycopy(window, prevPos, dest, offset, writePos - prevPos);
				return writePos - prevPos;
			}
			if(mode == 1) {
				// The request is described by readPos, writePos and buffer. The loop polls owner,
				// checks for interruption and waits up to 1000 ms per pass. If signal reports 0
				// bytes, the whole read is retried.
				readPos = offset;
				writePos = count;
				buffer = dest;
				GameEngine.submit(this);
				do {
					if(owner != null)
						owner.process(this);
					if(interrupted) {
						if(closed)
							return -1;
						else
							throw new IOException();
					}
					if(buffer == null) {
						if(writePos == 0)
							return read(dest, offset, count);
						else
							return writePos;
					}
					GameEngine.waitFor(this, 1000);
				} while(true);
			}
			if(mode == -1) {
				if(dest == null)
					throw new NullPointerException();
				if(offset < 0 || count < 0 || offset + count > dest.length)
					throw new IndexOutOfBoundsException();
				if(count == 0)
					return 0;
				int result = 0;
				// At most one refill happens: the first byte comes through read(), and then only
				// bytes already buffered are copied.
				if(length == position) {
					int b = read();
					if(b < 0)
						return -1;
					dest[offset++] = (byte) b;
					count--;
					result++;
				}
				int remaining = position - length;
				if(remaining > 0) {
					if(remaining > count)
						remaining = count;
					System.arraycopy(buffer, length, dest, offset, remaining);
					length += remaining;
					count -= remaining;
					result += remaining;
				}
				return result;
			}
			// Slice reads are clamped to the bytes left and return -1 once the slice is used up.
			if(length == position && count > 0)
				return -1;
			int max = Math.min(count, length - position);
			int res = dataIn.read(dest, offset, max);
			position += res;
			return res;
		} catch(Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	public final int elapsedMillis() {
		return (int) (System.currentTimeMillis() - startTime);
	}

	/**
	 * Clamps n to the bytes left in the slice, so the result can be less than n.
	 */
	public final int skipBuffered(int n) throws IOException {
		int skipped = Math.min(n, length - position);
		GameEngine.skipFully(dataIn, skipped);
		position += skipped;
		return skipped;
	}

	public final int readUnsignedShort() throws IOException {
		return readVarint();
	}

	public InflaterStream(InputStream source) {
		mode = -1;
		this.source = source;
		// Position and length both start at 0, so the first read refills the buffer.
		buffer = new byte[1024];
	}

	public final void markClosed() {
		closed = true;
	}

	public final void attach(GameEngine owner, int length) {
		this.owner = owner;
		this.length = length;
	}

	public final void detach() {
		owner = null;
	}

	/**
	 * Removes stream from the list linked by next and returns the new head: the old next when
	 * stream is the head, otherwise this. If stream is not found, nothing changes.
	 */
	public final InflaterStream unlink(InflaterStream stream) {
		if(stream == this) {
			InflaterStream next = this.next;
			this.next = null;
			return next;
		}
		for(InflaterStream node = this; node.next != null; node = node.next)
			if(node.next == stream) {
				node.next = stream.next;
				stream.next = null;
				break;
			}

		return this;
	}

	/**
	 * A mode 1 read that sees this returns -1 if markClosed was called, and throws IOException
	 * otherwise.
	 */
	public final void setEndPosition(int limit) {
		interrupted = true;
		limitPos = limit;
	}

	public final Hashtable takeAttributes(boolean clear) {
		Hashtable t = attributes;
		if(clear)
			attributes = null;
		return t;
	}

	public final void release() {
		state = null;
		flags = null;
	}

	public final boolean isReleased() {
		return state == null;
	}

	/**
	 * The constructor clears flags[46] and setFlag sets it to 1.
	 */
	public final boolean isFlagSet() {
		return flags[46] != 0;
	}

	public final boolean isReady() {
		return owner.isReady();
	}

	public final void setFlag() {
		flags[46] = 1;
	}

	public final void extendWindow(int increment) {
		windowSize += increment;
	}

	public final boolean isReadable() {
		return owner.readable;
	}

	// rethrows checked exceptions from methods that do not declare them
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Casting to the erased type parameter lets a checked Throwable leave methods that do not
		// declare it. Callers write throw sneakyThrow(...) so the compiler sees the statement end.
		throw (T) thrown;
	}
}
