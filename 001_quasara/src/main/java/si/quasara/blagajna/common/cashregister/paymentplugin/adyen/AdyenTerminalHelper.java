/*
 * Returns false when the terminal ID starts with any of the five listed prefixes, and true for all
 * other IDs.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.adyen;

public class AdyenTerminalHelper {

    public static boolean isByTerminalPrintOptionEnabled(String terminalId) {
        return !terminalId.startsWith("S1E2L-") && !terminalId.startsWith("AMS1-") && !terminalId.startsWith("e280-") &&
               !terminalId.startsWith("P630-") && !terminalId.startsWith("P400Plus-");
    }

}
