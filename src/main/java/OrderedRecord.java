/*
 * Base for records that are read from binary input relative to a base offset and sorted by offset,
 * then by kind; for example, equal offsets with kinds 2 and 1 compare positive.
 */
import java.io.DataInput;
import java.io.IOException;

public abstract class OrderedRecord {

    public abstract int getOffset();

    public abstract byte getKind();

    public final int compareTo(Object object) {
        int d = getOffset() - ((OrderedRecord) object).getOffset();
        return d == 0 ? getKind() - ((OrderedRecord) object).getKind() : d;
    }

    public abstract int readFrom(DataInput dataInput, int offset) throws IOException;
}
