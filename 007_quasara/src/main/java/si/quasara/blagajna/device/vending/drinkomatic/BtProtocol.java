/*
 * Builds and parses the "bt" drinkomatic commands: credits start with "k" and cancels with "s",
 * each followed by a three-digit button and then a three-digit amount. Waiter numbers are dropped,
 * and replies are a single "R" or "F", compared case-insensitively.
 */
package si.quasara.blagajna.device.vending.drinkomatic;

class BtProtocol extends DrinkomaticProtocol {

	@Override
	public String name() {
		return "bt";
	}

	@Override
	public String credit(int button, int amount) {
		// Example: credit(3, 5) gives "k003005"; a value over 999 widens its field instead of
		// being cut.
		return String.format("k%03d%03d", button, amount);
	}

	// waiter part not available
	@Override
	public String credit(int button, int amount, int waiter) {
		return credit(button, amount);
	}

	@Override
	public String cancel(int button, int amount) {
		return String.format("s%03d%03d", button, amount);
	}

	// waiter part not available
	@Override
	public String cancel(int button, int amount, int waiter) {
		return cancel(button, amount);
	}

	@Override
	public boolean isCreditCommand(String command) {
		return command.startsWith("k");
	}

	@Override
	public boolean isCancelCommand(String command) {
		return command.startsWith("s");
	}

	@Override
	public boolean creditSuccess(String response) throws IllegalArgumentException {
		// Unlike OpojProtocol, an "F" reply here returns false instead of throwing; any other
		// reply throws.
		if (response.toUpperCase().equals("R")) {
			return true;
		} else if (response.toUpperCase().equals("F")) {
			return false;
		} else {
			throw new IllegalArgumentException();
		}
	}

	@Override
	public int getFailedCancelCount(String response, int totalAmount) throws IllegalArgumentException {
		// "R" means no unit failed and "F" means all of totalAmount failed, so the result is
		// either 0 or totalAmount.
		if (response.toUpperCase().equals("R")) {
			return 0;
		} else if (response.toUpperCase().equals("F")) {
			return totalAmount;
		}
		throw new IllegalArgumentException();
	}
}
