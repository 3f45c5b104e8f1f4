/*
 * Prints the Valú token section of a token slip: the token in double size inside a dial-style
 * string, instructions, and a QR code of the same token built by ValuQrCode.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.valu.print;

import java.util.Map;

import si.quasara.blagajna.common.cashregister.paymentplugin.common.TokenPrint;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.i18n.I18n;

public class ValuTokenPrint extends TokenPrint {

	public ValuTokenPrint(PosPrinter printer, Map<String, Object> parameters) {
		super(printer, parameters);
	}

	@Override
	protected void printTokenValue(PosPrinter printer) {
		printer.newLine();
		printer.newLine();

		// The "token" parameter must be a String, because it is cast for the QR code below; a null
		// token prints as "null".
		printer.printCenterDoubleSize("*180*" + parameters.get("token") + "#");
		printer.printCenter(
				I18n.i18n("MappsyTokenPrint.Instructions", "Enter number in your Valú app to confirm payment."));
		printQrCode(new ValuQrCode((String) parameters.get("token")));
	}

	@Override
	protected String getInstructions() {
		return I18n.i18n("EposPlugin.PayWithMoneta.EnterToken", "Enter the code below and press call");
	}

	@Override
	protected String getTitle() {
		return I18n.i18n("EposPlugin.Title", "Epos transaction form");
	}

}
