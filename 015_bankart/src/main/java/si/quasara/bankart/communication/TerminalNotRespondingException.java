package si.quasara.bankart.communication;

/**
 * The terminal acknowledged none of the send attempts.
 */
public class TerminalNotRespondingException extends Exception {

    public TerminalNotRespondingException() {
        super("The terminal acknowledged none of the send attempts.");
    }
}
