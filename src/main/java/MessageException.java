/**
 * Throwable that keeps its message in a public field rather than in the superclass.
 */
public final class MessageException extends Throwable {

    public String message;

    public MessageException(String message) {
        this.message = message;
    }
}
