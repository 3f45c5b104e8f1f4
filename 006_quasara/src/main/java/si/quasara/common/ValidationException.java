/*
 * UserException for rejected input that may also carry validValue, a corrected value the caller
 * can use instead. Constructors mirror UserException's, each with and without validValue;
 * validValue stays null unless a value-taking constructor sets it.
 */
package si.quasara.common;

public class ValidationException extends UserException {

    private Object validValue;

    public ValidationException() {
    }

    public ValidationException(Throwable cause) {
        super(cause);
    }

    public ValidationException(Throwable cause, String localizedMessage) {
        super(cause, localizedMessage);
    }

    /**
     * A single String argument always picks this constructor over the Object one, and a single
     * Throwable picks the cause form, so a String or Throwable validValue needs a constructor that
     * also takes a message or cause.
     */
    public ValidationException(String localizedMessage) {
        super(localizedMessage);
    }

    public ValidationException(String message, Throwable cause, String localizedMessage) {
        super(message, cause, localizedMessage);
    }

    public ValidationException(String message, String localizedMessage) {
        super(message, localizedMessage);
    }

    /**
     * This constructor should be used when validation exception has a valid value after correction.
     */
    public ValidationException(Object validValue) {
        // Sets no message or cause, so getLocalizedMessage returns null.
        this.validValue = validValue;
    }

    public ValidationException(String localizedMessage, Object validValue) {
        super(localizedMessage);
        this.validValue = validValue;
    }

    public ValidationException(Throwable cause, Object validValue) {
        super(cause);
        this.validValue = validValue;
    }

    public ValidationException(Throwable cause, String localizedMessage, Object validValue) {
        super(cause, localizedMessage);
        this.validValue = validValue;
    }

    public ValidationException(String message, String localizedMessage, Object validValue) {
        super(message, localizedMessage);
        this.validValue = validValue;
    }

    public ValidationException(String message, Throwable cause, String localizedMessage, Object validValue) {
        super(message, cause, localizedMessage);
        this.validValue = validValue;
    }

    /**
     * null both when no corrected value was given and when the corrected value is null; callers
     * cannot tell these apart.
     */
    public Object getValidValue() {
        return validValue;
    }
}
