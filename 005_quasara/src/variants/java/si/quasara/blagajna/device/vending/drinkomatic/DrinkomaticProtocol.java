/*
 * Builds the command strings for crediting and cancelling on the drinkomatic and reads its
 * replies. The concrete protocol is chosen lazily from the Drinkomatic.Protocol setting.
 */
package si.quasara.blagajna.device.vending.drinkomatic;

import si.quasara.blagajna.common.Configuration;

public abstract class DrinkomaticProtocol {

    private static DrinkomaticProtocol instance;

    public static DrinkomaticProtocol getInstance() {
        if (instance == null) {
            String protocol = Configuration.getProperty("Drinkomatic.Protocol");

            // An unset setting or "opoj" selects OpojProtocol, and "bt" selects BtProtocol, with
            // case ignored. The choice is cached, so later changes to the setting have no effect.
            if (protocol == null || protocol.equalsIgnoreCase("opoj"))
                instance = new OpojProtocol();
            else if (protocol.equalsIgnoreCase("bt"))
                instance = new BtProtocol();
            else
                throw new IllegalArgumentException("Unknown drinkomatic protocol: " + protocol);
        }

        return instance;
    }

    public abstract String credit(int button, int amount);

    public abstract String credit(int button, int amount, int waiter);

    public abstract String cancel(int button, int amount);

    public abstract String cancel(int button, int amount, int waiter);

    public abstract boolean isCreditCommand(String command);

    public abstract boolean isCancelCommand(String command);

    public abstract boolean creditSuccess(String response) throws NoSuchIndexException, IllegalArgumentException;

    /**
     * totalAmount is the number of units to cancel, and the result is how many of them failed.
     */
    public abstract int getFailedCancelCount(String response, int totalAmount) throws NoSuchIndexException, IllegalArgumentException;

    /**
     * Thrown when the device reports that the addressed button index does not exist.
     */
    public static class NoSuchIndexException extends Exception { }
}
