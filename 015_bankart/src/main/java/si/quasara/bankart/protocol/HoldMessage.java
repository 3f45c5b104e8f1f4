package si.quasara.bankart.protocol;

/**
 * The terminal is still working on the transaction; the message says what it waits for, e.g. the
 * card or the PIN.
 */
public class HoldMessage extends Message {

    private final String message;

    public HoldMessage(String message) {
        super(MessageIdentifier.HOLD);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
