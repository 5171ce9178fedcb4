/*
 * Buffers everything written into memory through a DataOutputStream and, on close, saves the whole
 * buffer to the engine store under the type's name and a key encoded from the type.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class RecordingOutputStream extends OutputStream {

	private int type;
	
	private String key;
	
	public ByteBufferStream buffer;
	
	public DataOutputStream out;
	
	/**
	 * Instances are meant to come from here, which sets the buffer, the writer over it, the
	 * storage key and the type.
	 */
	public static RecordingOutputStream create(int type, String key) {
		RecordingOutputStream s = new RecordingOutputStream();

		s.buffer = new ByteBufferStream();
		
		s.out = new DataOutputStream(s.buffer);
		
		s.key = key;
		s.type = type;
		
		return s;
	}
	
	public final void write(byte[] b) throws IOException {
		out.write(b);
	}
	
	public final void write(int b) throws IOException {
		out.write(b);
	}
	
	public final void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}
	
	public final void writeByte(int v) throws IOException {
		out.writeByte(v);
	}
	
	public final void writeShort(int v) throws IOException {
		out.writeShort(v);
	}
	
	public final void writeInt(int v) throws IOException {
		out.writeInt(v);
	}
	
	public final void writeLong(long v) throws IOException {
		out.writeLong(v);
	}
	
	public final void flush() throws IOException {
		out.flush();
	}
	
	public final void close() throws IOException {
		try {
			String name = GameEngine.typeName(type);
			key = GameEngine.encode(type, key);
			
			GameEngine.store.save(name, key, buffer.getBuffer(), 0, buffer.size());
		} finally {
			out.close();
			buffer.close();
			
			out = null;
			buffer = null;
			key = null;
			type = 0;
		}
	}
	
}
