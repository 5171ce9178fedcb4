/*
 * Exposes ByteArrayOutputStream's internal array and write count, so callers can read written
 * bytes in place or rewind by resetting the count.
 */
import java.io.ByteArrayOutputStream;

public final class ByteBufferStream extends ByteArrayOutputStream {

    public final void setCount(int count) {
        this.count = count;
    }

    public ByteBufferStream(int size) {
        super(size);
    }

    public ByteBufferStream() {
    }

    public final byte[] getBuffer() {
        return buf;
    }
}
