/*
 * Checked wrapper that carries the underlying failure of a cloud client call.
 */
package si.quasara.blagajna.cloud.client;

public class QuasaraClientServiceException extends Exception {

    public QuasaraClientServiceException(Throwable cause) {
        super(cause);
    }

}
