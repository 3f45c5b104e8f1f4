package si.quasara.ssl;

/**
 * A key or certificate could not be read or used.
 */
public class SigningException extends Exception {

    public SigningException(String message) {
        super(message);
    }

    public SigningException(String message, Throwable cause) {
        super(message, cause);
    }
}
