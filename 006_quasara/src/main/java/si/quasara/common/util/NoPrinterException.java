/*
 * Exception for a workstation that has no printer of the requested kind. The flag chooses the POS
 * or A4 localized message and stays readable through isPosPrinter.
 */
package si.quasara.common.util;

import si.quasara.common.i18n.I18n;

public class NoPrinterException extends PrintingException {

    private boolean isPosPrinter;

    public NoPrinterException(boolean posPrinter) {
        super(posPrinter ? I18n.i18n("NoPrinterException.NoPosMessage", "Printing not possible. There is no POS printer defined for this workstation!") : I18n.i18n("NoPrinterException.NoA4Message", "Printing not possible. There is no A4 printer defined for this workstation!"));
        isPosPrinter = posPrinter;
    }

    public boolean isPosPrinter() {
        return isPosPrinter;
    }
}
