package si.quasara.bankart.protocol;

/**
 * The terminal could not carry out the request; the message says why.
 */
public class ErrorMessage extends Message {

    private final String message;

    public ErrorMessage(String message) {
        super(MessageIdentifier.ERROR);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
