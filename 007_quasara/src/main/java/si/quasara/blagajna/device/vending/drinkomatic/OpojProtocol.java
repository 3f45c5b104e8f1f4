/*
 * Builds and parses the "opoj" drinkomatic commands, with a four-digit amount first and a
 * four-digit button last; the waiter forms put a three-digit waiter number between them. Replies
 * are case-sensitive, and an "F" reply throws NoSuchIndexException instead of giving a result.
 */
package si.quasara.blagajna.device.vending.drinkomatic;

class OpojProtocol extends DrinkomaticProtocol {

	@Override
	public String name() {
		return "opoj";
	}

	@Override
	public String credit(int button, int amount) {
		// Example: credit(3, 5) gives "K00050003"; cancel uses the same layout with "S".
		return String.format("K%04d%04d", amount, button);
	}

	@Override
	public String credit(int button, int amount, int waiter) {
		// Example: credit(3, 5, 12) gives "Q00050120003"; the waiter cancel below uses lowercase
		// "q" with the same layout.
		return String.format("Q%04d%03d%04d", amount, waiter, button);
	}

	@Override
	public String cancel(int button, int amount) {
		return String.format("S%04d%04d", amount, button);		
	}

	@Override
	public String cancel(int button, int amount, int waiter) {
		return String.format("q%04d%03d%04d", amount, waiter, button);
	}

	@Override
	public boolean isCreditCommand(String command) {
		return command.startsWith("K") || command.startsWith("Q");
	}

	@Override
	public boolean isCancelCommand(String command) {
		return command.startsWith("S") || command.startsWith("q");
	}

	@Override
	public boolean creditSuccess(String response) throws NoSuchIndexException, IllegalArgumentException {
		if (response.equals("R")) {
			return true;
		} else if (response.equals("F")) {
			throw new NoSuchIndexException();
		} else {
			throw new IllegalArgumentException();
		}
	}

	@Override
	public int getFailedCancelCount(String response, int totalAmount) throws NoSuchIndexException, IllegalArgumentException {
		// A cancel reply has one letter per unit, with every "R" before any "f". Example: "RRff"
		// with totalAmount 4 finds the first "f" at index 2 and returns 4 - 2 = 2 failed units. A
		// reply of the wrong length or order throws IllegalArgumentException unless it is exactly
		// "F".
		if (response.length() == totalAmount && response.matches("^R*f*$")) {
			int pos = response.indexOf('f');
			if (pos >= 0) {
				return totalAmount - pos;
			} else {
				return 0;
			}
		} else if (response.equals("F")) {
			throw new NoSuchIndexException();
		} else {
			throw new IllegalArgumentException();
		}
	}

}
