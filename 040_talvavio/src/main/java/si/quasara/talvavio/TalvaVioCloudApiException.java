package si.quasara.talvavio;

/**
 * Wrapper for all exceptions which are thrown when interacting with cloud service.
 */
public class TalvaVioCloudApiException extends Exception {
    public TalvaVioCloudApiException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The implementation wraps every caught exception here, so the message becomes the cause's
     * toString().
     */
    public TalvaVioCloudApiException(Throwable cause) {
        super(cause);
    }
}
