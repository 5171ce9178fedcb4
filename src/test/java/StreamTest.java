/*
 * Tests the InflaterStream decoder and the app's smaller storage and parsing helpers. Raw deflate
 * data from java.util.zip, or a block built bit by bit, is fed to an engine through a stream that
 * returns at most 300 bytes per read, and the inflated bytes must equal the input. Other tests
 * cover resource and varint reads, a connection to the /text body the setup serves, RecordStore
 * saving, IndexRecord layouts and order, memory calibration and UTF-8 decoding.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import CyvoLin.Host;

public class StreamTest {

	static byte[] text;

	@BeforeClass
	public static void startGame() throws Exception {
		StringBuffer lines = new StringBuffer();
		for (int i = 0; i < 5000; i++) {
			lines.append("line ").append(i * i % 977).append('\n');
		}
		text = lines.toString().getBytes();
		Host.bodies.put("/text", text);
		Host.serve();
		Host.start(StreamTest.class);
		Host.press(-5);
	}

	static byte[] deflate(byte[] data, int level) {
		// With nowrap set to true, the output is raw deflate data with no zlib header or checksum.
		// The 1000 bytes of headroom let a single deflate call return everything, even with
		// stored-block framing.
		Deflater deflater = new Deflater(level, true);
		deflater.setInput(data);
		deflater.finish();
		byte[] b = new byte[data.length + 1000];
		int n = deflater.deflate(b);
		byte[] compressed = new byte[n];
		System.arraycopy(b, 0, compressed, 0, n);
		return compressed;
	}

	// gives at most 300 bytes a read, as a network stream does
	static InputStream trickle(byte[] data) {
		return new ByteArrayInputStream(data) {
			public int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 300));
			}
		};
	}

	// bits in stream order: count bits of value, least significant first
	static String bits(int value, int count) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < count; i++) {
			b.append(value >> i & 1);
		}
		return b.toString();
	}

	static byte[] pack(String bits) {
		byte[] b = new byte[(bits.length() + 7) / 8];
		for (int i = 0; i < bits.length(); i++) {
			// Bit i lands in byte i/8 at position i%8, so the first character becomes the lowest
			// bit of byte 0, the order in which deflate reads bits.
			b[i / 8] |= (bits.charAt(i) - '0') << i % 8;
		}
		return b;
	}

	// the inflater is fed in several blocks
	static byte[] inflate(byte[] compressed) throws Exception {
		GameEngine engine = new GameEngine(0);
		engine.input = trickle(compressed);
		InflaterStream in = engine.fetchInput(true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[777];
		try {
			while (true) {
				int n = in.read(b, 0, b.length);
				if (n > 0) {
					out.write(b, 0, n);
				} else {
					// After a read returns zero or less, fetchInput is called again; only an
					// EOFException ends the loop.
					engine.fetchInput(true);
				}
			}
		} catch (EOFException end) {
		}
		return out.toByteArray();
	}

	@Test
	public void inflatesStoredFixedAndDynamicBlocks() throws Exception {
		byte[] small = "hello, hello, hello world".getBytes();
		// NO_COMPRESSION gives stored blocks; the short string and the large text at
		// BEST_COMPRESSION cover the fixed and dynamic cases named by the test.
		assertArrayEquals(text, inflate(deflate(text, Deflater.NO_COMPRESSION)));
		assertArrayEquals(small, inflate(deflate(small, Deflater.BEST_COMPRESSION)));
		assertArrayEquals(text, inflate(deflate(text, Deflater.BEST_COMPRESSION)));

		// a dynamic block of 'a' 'a' 'a' whose last run of zero code lengths goes on into the distance codes:
		// 259 literal and 2 distance lengths, coded by 18 (0), 1 (10) and 17 (11)
		StringBuffer block = new StringBuffer("1" + bits(2, 2) + bits(2, 5) + bits(1, 5) + bits(14, 4));
		// Code-length lengths follow the order 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13,
		// 2, 14, 1. Here 16 gets 0, 17 gets 2, 18 gets 1, the next fourteen get 0, and the
		// eighteenth (symbol 1) gets 2.
		block.append(bits(0, 3) + bits(2, 3) + bits(1, 3));
		for (int i = 0; i < 14; i++) {
			block.append(bits(0, 3));
		}
		// Code 18 with extra 86 repeats zero 11+86=97 times (symbols 0 to 96), and 'a' (97) gets
		// 1. Then 138 and 20 more zeros reach 255, 256 gets 1, and 17 with extra 1 gives 4 zeros
		// covering 257, 258 and both distance codes: 97+1+138+20+1+4=261.
		block.append(bits(2, 3) + "0" + bits(86, 7) + "10" + "0" + bits(127, 7) + "0" + bits(9, 7) + "10" + "11" + bits(1, 3));
		// With 'a' coded 0 and 256 coded 1, three 0 bits give aaa and the 1 ends the block.
		block.append("0001");
		assertEquals("aaa", new String(inflate(pack(block.toString()))));
	}

	@Test
	public void readsResourcesVarintsBuffersAndConnections() throws Exception {
		assertEquals("MainMidlet", new String(Host.readAll(InflaterStream.openResource(0))));
		assertEquals("CyvoLin", new String(Host.readAll(InflaterStream.openResource(1))));
		InflaterStream entry = InflaterStream.openResource(0);
		assertEquals(4, entry.skipBuffered(4));
		assertEquals("Midlet", new String(Host.readAll(entry)));

		InflaterStream varints = new InflaterStream(new ByteArrayInputStream(new byte[] { (byte) 0x81, 0, 5, 1, 'a', 'b', '\n' }), 0);
		// 0x81 has its top bit set, so the next byte continues it: 1*128+0=128. readUnsignedShort
		// then takes only the byte 5, since readBoolean gets 1 and readLine gets "ab".
		assertEquals(128, varints.readInt());
		assertEquals(5, varints.readUnsignedShort());
		assertTrue(varints.readBoolean());
		assertEquals("ab", varints.readLine());
		assertNull(varints.readLine());
		byte[] whole = new byte[text.length];
		new InflaterStream(trickle(text), 0).readFully(whole);
		assertArrayEquals(text, whole);

		byte[] buffered = new byte[text.length];
		new DataInputStream(new InflaterStream(new ByteArrayInputStream(text))).readFully(buffered);
		assertArrayEquals(text, buffered);

		Object[] params = new Object[81];
		params[53] = Host.url("/text");
		params[64] = new byte[0];
		// The URL goes in slot 53 and an empty byte array in slot 64; the other slots stay null
		// and the int array stays zero.
		InflaterStream connection = GameEngine.openConnection(params, new int[81], GameEngine.connectionMode(Host.url("/text"), null));
		assertArrayEquals(text, Host.readAll(connection));
		assertEquals(-1, connection.read());
		connection.close();
	}

	@Test
	public void recordedBytesAreSavedOnCloseOneRecordPerKey() throws Exception {
		RecordingOutputStream recording = RecordingOutputStream.create(3, "level");
		recording.writeInt(1);
		recording.close();
		recording = RecordingOutputStream.create(3, "level");
		recording.writeInt(2);
		recording.close();
		RecordingOutputStream.create(3, "other").close();
		RecordStore rs = RecordStore.openRecordStore(GameEngine.typeName(3), false);
		// Reopening "level" replaced its record rather than adding one, so the two keys leave two
		// records. Record 1 holds the encoded key followed by the last int written.
		assertEquals(2, rs.getNumRecords());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		rs.closeRecordStore();
		assertEquals(GameEngine.encode(3, "level"), in.readUTF());
		assertEquals(2, in.readInt());
	}

	@Test
	public void indexRecordsReadTheirFourLayoutsAndOrderByOffsetThenKind() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(7);
		out.write(new byte[] { 1, 2, 3, 4 });
		out.writeInt(10);
		out.writeShort(2);
		out.writeShort(3);
		out.write(new byte[3]);
		out.writeInt(10);
		out.writeByte(0x35);
		out.writeInt(99);
		out.writeByte(0x1A);
		out.writeInt(5);
		out.writeShort(2);
		out.writeInt(4);
		out.writeInt(6);
		out.write(new byte[7]);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));

		IndexRecord one = new IndexRecord(0);
		assertEquals(0, one.readFrom(in, 100));
		assertEquals(4, one.data[3]);
		IndexRecord two = new IndexRecord(0, 0);
		// The returned values match the base plus the stored int: 100+10 for the second and third,
		// 100+4 for the fourth, and 0 for the first. The fourth's offsets[1] is 100+4+6.
		assertEquals(110, two.readFrom(in, 100));
		assertEquals(3, two.data.length);
		IndexRecord three = new IndexRecord(0, 0, 0);
		assertEquals(110, three.readFrom(in, 100));
		assertEquals("5 true 3 99", three.kindCode + " " + three.flagged + " " + three.kindBits + " " + three.limit);
		IndexRecord four = new IndexRecord();
		assertEquals(104, four.readFrom(in, 100));
		assertEquals("2 false 1 true 110", four.kindBits + " " + four.hasMask + " " + four.kindCode + " " + four.flagged + " " + four.offsets[1]);
		try {
			new IndexRecord().readFrom(in, 0);
			fail();
		} catch (IOException expected) {
		}

		assertTrue(one.compareTo(two) < 0);
		assertTrue(two.compareTo(three) < 0);
		// Two and three share offset 110, so their order comes from the kind, and a record at 120
		// follows both.
		assertTrue(three.compareTo(new IndexRecord(120, (byte) 0, false, (byte) 0, 0)) < 0);
	}

	@Test
	public void memoryIsCalibratedAndUtf8Decoded() throws Exception {
		MemoryBudget.cacheMode = 0;
		MemoryBudget.calibrateMemory();
		// (385 << 13) + 4 is 385*8192+4 = 3153924.
		assertEquals((385 << 13) + 4, GameEngine.availableMemory);
		assertFalse(GameEngine.lowMemoryMode);

		byte[] utf8 = "A\u00e9\u20ac\ud83d\ude00".getBytes("UTF-8");
		// Offsets 0, 1, 3 and 6 follow the 1-, 2-, 3- and 4-byte sequences; the last decodes to
		// the single code point 0x1F600.
		assertEquals('A', Utf8Decoder.decodeUtf8(utf8, 0));
		assertEquals(0xe9, Utf8Decoder.decodeUtf8(utf8, 1));
		assertEquals(0x20ac, Utf8Decoder.decodeUtf8(utf8, 3));
		assertEquals(0x1f600, Utf8Decoder.decodeUtf8(utf8, 6));
	}
}
