/**
 * Decodes one UTF-8 code point at an index. The top four bits of the lead byte give the length:
 * 0xC or 0xD give two, 0xE three, 0xF four, and anything else one. The payload bits are then
 * joined, so 0xC3 0xA9 gives (3 << 6) | 41 = 233.
 */
public final class Utf8Decoder extends GameEngine {

    public static int utf8SequenceLength(int b) {
        switch ((b & 0xFF) >> 4) {
            case 12:
            case 13:
                return 2;
            case 14:
                return 3;
            case 15:
                return 4;
        }

        return 1;
    }

    public static int decodeUtf8(byte[] b, int i) {
        switch (utf8SequenceLength(b[i])) {
            case 1:
                return b[i];
            case 2:
                return ((b[i] & 31) << 6) | (b[i + 1] & 63);
            case 3:
                return ((b[i] & 15) << 12) | ((b[i + 1] & 63) << 6) | (b[i + 2] & 63);
        }

        return ((b[i] & 7) << 18) | ((b[i + 1] & 63) << 12) | ((b[i + 2] & 63) << 6) | (b[i + 3] & 63);
    }

    public Utf8Decoder() {
        super(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }
}
