package si.quasara.blagajna.device.vending.drinkomatic;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.common.util.StringUtils;

public abstract class DrinkomaticProtocol {
	
	private static DrinkomaticProtocol instance;
	
	/**
	 * Chosen once from the workstation's protocol, case-insensitive: an empty value or "opoj" gives
	 * OpojProtocol, and "bt" gives BtProtocol. Any other value throws, and the choice is made
	 * again on the next call.
	 */
	public static DrinkomaticProtocol getInstance() {
		if (instance == null) {
			String protocol = Workstation.currentWorkstation().getDrinkomaticProtocol();
			if (StringUtils.isEmptyOrNull(protocol) || protocol.equalsIgnoreCase("opoj")) {
				instance = new OpojProtocol();
			} else if (protocol.equalsIgnoreCase("bt")) {
				instance = new BtProtocol();
			} else {
				throw new IllegalArgumentException("Unknown drinkomatic protocol: " + protocol);
			}
		}
		return instance;
	}
	
	public abstract String name();
	public abstract String credit(int button, int amount);
	public abstract String credit(int button, int amount, int waiter);
	public abstract String cancel(int button, int amount);
	public abstract String cancel(int button, int amount, int waiter);
	public abstract boolean isCreditCommand(String command);
	public abstract boolean isCancelCommand(String command);
	public abstract boolean creditSuccess(String response) throws NoSuchIndexException, IllegalArgumentException;
	public abstract int getFailedCancelCount(String response, int totalAmount) throws NoSuchIndexException, IllegalArgumentException;

	/**
	 * Raised by OpojProtocol when the reply is "F".
	 */
	public static class NoSuchIndexException extends Exception { }
	
}
