package si.quasara.bankart.communication;

/**
 * The LRC of a received message does not match its content.
 */
public class LrcException extends Exception {

    public LrcException() {
        super("The LRC of a received message does not match its content.");
    }
}
