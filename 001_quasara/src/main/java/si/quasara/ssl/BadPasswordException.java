package si.quasara.ssl;

/**
 * The password does not open the key store.
 */
public class BadPasswordException extends RuntimeException {

    public BadPasswordException(String message, Throwable cause) {
        super(message, cause);
    }
}
