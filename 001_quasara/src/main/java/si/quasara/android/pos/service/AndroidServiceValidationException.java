package si.quasara.android.pos.service;

/**
 * A request that the service refuses. The Android POS shows the message and acts on the type.
 */
public class AndroidServiceValidationException extends RuntimeException {

    public enum ExceptionType {
        INVALID_DEVICE_ID,
        INVALID_REQUEST_ID,
        INVALID_SERVICE_INSTANCE_ID,
        INSUFFICIENT_STOCK
    }

    private final ExceptionType exceptionType;

    public AndroidServiceValidationException(String message, ExceptionType exceptionType) {
        super(message);
        this.exceptionType = exceptionType;
    }

    public ExceptionType getExceptionType() {
        return exceptionType;
    }
}
