/*
 * Unchecked exception that keeps a user-facing localized text apart from the technical message and
 * cause held by RuntimeException.
 */
package si.quasara.common;

/**
 * Base for all exceptions with localized message.
 */
public class UserException extends RuntimeException {

    private String localizedMessage;

    public UserException() {
    }

    public UserException(String localizedMessage) {
        this.localizedMessage = localizedMessage;
    }

    public UserException(Throwable cause) {
        // The cause's message doubles as the localized text; a null cause throws
        // NullPointerException here.
        this(cause, cause.getMessage());
    }

    public UserException(Throwable cause, String localizedMessage) {
        super(cause);
        this.localizedMessage = localizedMessage;
    }

    public UserException(String message, String localizedMessage) {
        super(message);
        this.localizedMessage = localizedMessage;
    }

    public UserException(String message, Throwable cause, String localizedMessage) {
        super(message, cause);
        this.localizedMessage = localizedMessage;
    }

    /**
     * Returns the stored text, which is null when no constructor set it, instead of falling back
     * to getMessage as Throwable does; Throwable.toString shows this value.
     */
    public String getLocalizedMessage() {
        return localizedMessage;
    }

    protected void setLocalizedMessage(String localizedMessage) {
        this.localizedMessage = localizedMessage;
    }
}
