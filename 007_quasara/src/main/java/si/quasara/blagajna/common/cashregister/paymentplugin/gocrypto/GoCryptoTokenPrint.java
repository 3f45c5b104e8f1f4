/*
 * Fills in the GoCrypto parts of a TokenPrint slip: the token parameter is printed as a QR code,
 * with a translated title and instructions for the buyer.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.gocrypto;

import java.util.Map;

import si.quasara.blagajna.common.cashregister.paymentplugin.common.TokenPrint;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.i18n.I18n;
import si.quasara.fiscalisation.slo.QrCode;

public class GoCryptoTokenPrint extends TokenPrint {

    public GoCryptoTokenPrint(PosPrinter printer, Map<String, Object> parameters) {
        super(printer, parameters);
    }

    @Override
    protected void printTokenValue(PosPrinter printer) {
        // The parameters map must hold the token as a String under the key "token"; any other type
        // throws ClassCastException.
        printQrCode(new QrCode((String) parameters.get("token")));
    }

    @Override
    protected String getInstructions() {
        return I18n.i18n("GoCryptoPlugin.PayWithQrCodeScan", "Buyer must scan the QR code with his/her GoCrypto app to confirm payment.");
    }

    @Override
    protected String getTitle() {
        return I18n.i18n("GoCryptoPlugin.Transaction", "GoCrypto payment");
    }
}
