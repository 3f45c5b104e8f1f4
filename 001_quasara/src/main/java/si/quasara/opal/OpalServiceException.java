package si.quasara.opal;

/**
 * The Opal service could not be reached or answered with an error.
 */
public class OpalServiceException extends RuntimeException {

    public OpalServiceException(String message) {
        super(message);
    }

    public OpalServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
