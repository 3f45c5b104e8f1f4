package si.quasara.blagajna.device.vending;

/**
 * A vending machine service cannot start, or a machine's message cannot be handled.
 */
public class VendingMachineException extends RuntimeException {

	public VendingMachineException(String message) {
		super(message);
	}

	public VendingMachineException(String message, Throwable cause) {
		super(message, cause);
	}
}
