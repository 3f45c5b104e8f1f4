/*
 * Checked exception thrown by StoreIdCheck when a terminal's store ID differs from the configured
 * one; besides the message it keeps both IDs so callers can read them without parsing the text.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.adyen;

public class StoreIdMismatchException extends Exception {

    private final String expectedStoreId;
    private final String terminalStoreId;

    public StoreIdMismatchException(String message, String expectedStoreId, String terminalStoreId) {
        super(message);
        this.expectedStoreId = expectedStoreId;
        this.terminalStoreId = terminalStoreId;
    }

    public String getExpectedStoreId() {
        return expectedStoreId;
    }

    public String getTerminalStoreId() {
        return terminalStoreId;
    }

}
