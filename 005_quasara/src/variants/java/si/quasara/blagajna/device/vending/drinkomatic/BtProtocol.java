/*
 * Builds the machine's text commands and reads its one-letter replies: K credits and S cancels a
 * button, and waiter numbers are ignored.
 */
package si.quasara.blagajna.device.vending.drinkomatic;

class BtProtocol extends DrinkomaticProtocol {
    @Override
    public String credit(int button, int amount) {
        // Button 5 with amount 12 gives "K005012"; %03d sets only a minimum width, so values above
        // 999 give longer fields.
        return String.format("k%03d%03d", button, amount).toUpperCase();
    }

    @Override
    public String credit(int button, int amount, int waiter) {
        return credit(button, amount);
    }

    @Override
    public String cancel(int button, int amount) {
        return String.format("s%03d%03d", button, amount).toUpperCase();
    }
    @Override
    public String cancel(int button, int amount, int waiter) {
        return cancel(button, amount);
    }

    @Override
    public boolean isCreditCommand(String command) {
        return command.toUpperCase().startsWith("K");
    }

    @Override
    public boolean isCancelCommand(String command) {
        return command.toUpperCase().startsWith("S");
    }

    @Override
    public boolean creditSuccess(String response) throws IllegalArgumentException {
        if (response.toUpperCase().equals("R")) {
            return true;
        } else if (response.toUpperCase().equals("F")) {
            return false;
        } else
            throw new IllegalArgumentException();
    }

    @Override
    public int getFailedCancelCount(String response, int totalAmount) throws IllegalArgumentException {
        // Cancels succeed or fail as a whole: R means none failed, F means all of totalAmount
        // failed.
        if (response.toUpperCase().equals("R")) {
            return 0;
        } else if (response.toUpperCase().equals("F")) {
            return totalAmount;
        } else
            throw new IllegalArgumentException();
    }
}
