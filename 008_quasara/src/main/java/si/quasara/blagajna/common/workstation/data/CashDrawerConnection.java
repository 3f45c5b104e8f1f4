/*
 * Lists how a cash drawer is attached, each constant carrying the raw byte command for a printer,
 * or an empty array when no printer command applies.
 */
package si.quasara.blagajna.common.workstation.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum CashDrawerConnection implements Localized {

	CONNECTED_TO_COMPUTER(new byte[] {}),
	CONNECTED_TO_PRINTER(new byte[] {0x1B, 0x07, 0x0B, 0x37, 0x07}),
	CONNECTED_TO_PRINTER_EPSON(new byte[] {0X1B, 0X70, 0X00, 0X37, -127}),
    NOT_CONNECTED(new byte[] {});


    private final byte[] printerCommand;


    CashDrawerConnection(byte[] printerCommand) {

        this.printerCommand = printerCommand;
    }


    /**
     * True only for the two printer-attached constants; the other two hold empty arrays.
     */
    public boolean hasPrinterCommand() {

        return printerCommand.length > 0;
    }

    public byte[] getPrinterCommand() {

	    return printerCommand;
    }


    /**
     * Looks up text under CashDrawerConnection plus the constant name, e.g.
     * CashDrawerConnection.NOT_CONNECTED.
     */
    public String toLocalizedString() {

        return I18n.i18n("CashDrawerConnection." + name());
    }
}
