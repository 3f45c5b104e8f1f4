/*
 * Encodes commands as one letter followed by zero-padded decimal fields. K credits and S cancels
 * an amount on a button, and Q and q do the same with a waiter number added. A credit reply is a
 * single letter, and a cancel reply has one letter per unit.
 */
package si.quasara.blagajna.device.vending.drinkomatic;

class OpojProtocol extends DrinkomaticProtocol {
    public String credit(int button, int amount) {
        // For example, amount 2 on button 15 gives "K00020015". Values wider than four digits are
        // not cut, so the string gets longer.
        return String.format("K%04d%04d", amount, button);
    }

    public String credit(int button, int amount, int waiter) {
        // The three-digit waiter field sits between amount and button; for example, amount 1,
        // waiter 7 and button 3 give "Q00010070003".
        return String.format("Q%04d%03d%04d", amount, waiter, button);
    }

    public String cancel(int button, int amount) {
        return String.format("S%04d%04d", amount, button);
    }

    public String cancel(int button, int amount, int waiter) {
        return String.format("q%04d%03d%04d", amount, waiter, button);
    }

    public boolean isCreditCommand(String command) {
        return command.startsWith("K") || command.startsWith("Q");
    }

    public boolean isCancelCommand(String command) {
        return command.startsWith("S") || command.startsWith("q");
    }

    /**
     * "R" means success and "F" means an unknown index. Any other reply throws, so this method
     * never returns false.
     */
    public boolean creditSuccess(String response) throws NoSuchIndexException, IllegalArgumentException {
        if (response.equals("R"))
            return true;
        else if (response.equals("F"))
            throw new NoSuchIndexException();
        else
            throw new IllegalArgumentException();
    }

    public int getFailedCancelCount(String response, int totalAmount) throws NoSuchIndexException, IllegalArgumentException {
        // one character per cancelled unit: 'R' for success, followed by 'f' for each failure
        if (response.length() == totalAmount && response.matches("^R*f*$")) {
            int pos = response.indexOf((int) 'f');
            if (pos >= 0)
                return totalAmount - pos;
            else
                return 0;
        }
        else if (response.equals("F"))
            throw new NoSuchIndexException();
        else
            throw new IllegalArgumentException();
    }
}
