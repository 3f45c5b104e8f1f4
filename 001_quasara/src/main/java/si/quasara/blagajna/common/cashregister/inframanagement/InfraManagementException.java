/*
 * Unchecked exception carrying only a message, thrown when an infra service fetch fails.
 */
package si.quasara.blagajna.common.cashregister.inframanagement;

public class InfraManagementException extends RuntimeException {

	public InfraManagementException(String message) {
		super(message);
	}
}
