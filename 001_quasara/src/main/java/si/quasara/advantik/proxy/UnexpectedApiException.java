package si.quasara.advantik.proxy;

/**
 * The proxy web service answered with an error that the call does not expect.
 */
public class UnexpectedApiException extends Exception {

    public UnexpectedApiException(String message) {
        super(message);
    }
}
