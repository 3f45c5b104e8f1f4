/*
 * Checked exception that wraps the underlying cause of a failed Nabis request.
 */
package si.quasara.blagajna.order.nabis;

public class NabisServiceException extends Exception {

	public NabisServiceException(Throwable cause) {
		super(cause);
	}

}
