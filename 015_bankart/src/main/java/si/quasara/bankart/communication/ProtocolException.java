package si.quasara.bankart.communication;

/**
 * The terminal answered a message with a negative acknowledgement.
 */
public class ProtocolException extends Exception {

    public ProtocolException() {
        super("The terminal answered a message with a negative acknowledgement.");
    }
}
