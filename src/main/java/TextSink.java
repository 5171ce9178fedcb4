/**
 * Output target for strings, char ranges and single chars that also reports position counters.
 */
public interface TextSink {

    int getLineNumber();

    int getCharCount();

    int getColumn();

    int getTokenCount();

    int writeString(String string);

    int write(char[] chars, int offset, int length);

    int writeChar(char c);
}
