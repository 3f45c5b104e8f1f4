/*
 * Adapts the terminal API printer to the POS printer interface, printing each QR code from its
 * string value.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.adyen.print;

import si.quasara.adyen.terminal.print.TerminalApiPrinter;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.fiscalisation.slo.QrCode;

public class AdyenTerminalPrinter
    extends TerminalApiPrinter
    implements PosPrinter
{

    @Override
    public void printQrCode(final QrCode qrCode)
    {
        // Both overloads end in the string form; the size argument is not used.
        printQrCode(qrCode, 0);
    }

    @Override
    public void printQrCode(final QrCode qrCode, final int size)
    {
        printQrCode(qrCode.getValue());
    }

}
