/*
 * Holds one index entry read from a binary stream in one of four byte layouts, chosen by variant,
 * which the constructors set. readFrom fills the fields for that layout and, except in variant 1,
 * adds the caller's base to the stored positions. getOffset and getKind supply the OrderedRecord
 * sort keys, so records order by position and then by layout.
 */
import java.io.DataInput;
import java.io.IOException;

public final class IndexRecord extends OrderedRecord {

    public int baseValue;
    public byte[] data;
    public int offset;
    public int[] offsets;
    public int limit;
    /**
     * Selects the layout: 1, 2 and 3 have their own branches, and any other value, including the
     * default -1, uses the offset-list layout at the end of readFrom.
     */
    public int variant = -1;
    public byte kindCode = 0;
    public byte kindBits = 0;
    public boolean hasMask;
    public boolean flagged;

    /**
     * Maps variant 3, 2 and 1 to kinds 2, 1 and 0, and anything else to 4; compareTo uses this as
     * the tiebreak when offsets are equal.
     */
    public final byte getKind() {
        if (variant == 3) {
            return 2;
        } else if (variant == 2) {
            return 1;
        } else if (variant == 1) {
            return 0;
        }

        return 4;
    }

    /**
     * Only variants 3 and 2 have a position; the others return -1, so they sort before any
     * non-negative offset.
     */
    public final int getOffset() {
        if (variant == 3) {
            return offset;
        } else if (variant == 2) {
            return baseValue;
        }

        return -1;
    }

    // the boolean flags are set when their bit is clear
    public final int readFrom(DataInput di, int off) throws IOException {
        if (variant == 3) {
            offset = off + di.readInt();
            // Example: with b = 0x5A, kindCode is 2, bit 3 is set so flagged is false, and
            // kindBits is (0x50 >> 4) = 5.
            int b = di.readUnsignedByte();
            kindCode = (byte) (b & 7);
            flagged = (b & 8) == 0;
            kindBits = (byte) ((b & 112) >> 4);
            limit = di.readInt();
            return offset;
        } else if (variant == 2) {
            baseValue = off + di.readInt();
            limit = di.readUnsignedShort();
            offset = di.readUnsignedShort();
            // The buffer takes the larger of the two shorts, so limit 10 and offset 16 read 16
            // bytes.
            data = new byte[limit > offset ? limit : offset];
            di.readFully(data);
            return baseValue;
        } else if (variant == 1) {
            // This value is stored as read and not shifted by off, and this branch returns 0.
            baseValue = di.readInt();
            data = new byte[4];
            di.readFully(data);
            return 0;
        }

        int b = di.readUnsignedByte();
        kindBits = (byte) (b & 7);
        hasMask = (b & 8) == 0;
        kindCode = (byte) ((b & 112) >> 4);
        flagged = (b & 128) == 0;
        baseValue = di.readInt();
        // count is read as a signed short, so stored values of 0x8000 and above become negative
        // and are rejected along with zero.
        int count = di.readShort();

        if (count < 1) {
            throw new IOException("invalid offset count: " + count);
        }

        offsets = new int[count];
        // Offsets are delta-encoded: with off 100 and stored ints 20, 5, 7 the array becomes 120,
        // 125, 132.
        offsets[0] = off + di.readInt();

        for (int i = 1; i < count; i++) {
            offsets[i] = offsets[i - 1] + di.readInt();
        }

        return offsets[0];
    }

    public IndexRecord(int value) {
        this.variant = 1;
        this.baseValue = -1;
    }

    public IndexRecord(int value, int value1) {
        this.variant = 2;
        this.baseValue = -1;
        this.limit = -1;
        this.offset = -1;
    }

    public IndexRecord(int offset, byte kindCode, boolean flagged, byte kindBits, int limit) {
        this.variant = 3;
        this.offset = offset;
        this.kindCode = kindCode;
        this.flagged = flagged;
        this.kindBits = kindBits;
        this.limit = limit;
    }

    public IndexRecord(int value, int value1, int value2) {
        this.variant = 3;
        this.offset = -1;
        this.kindBits = 0;
        this.kindCode = 0;
    }

    public IndexRecord() {
        this.variant = -1;
        this.kindCode = 0;
        this.kindBits = 0;
    }
}
