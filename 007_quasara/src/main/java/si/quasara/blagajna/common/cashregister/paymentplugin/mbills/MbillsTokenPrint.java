/*
 * Prints an mBills payment token as a QR code, and gives the TokenPrint base class the token, a
 * title and instructions for the buyer.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.mbills;

import java.util.Map;

import si.quasara.blagajna.common.cashregister.paymentplugin.common.TokenPrint;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.i18n.I18n;
import si.quasara.fiscalisation.slo.QrCode;

public class MbillsTokenPrint extends TokenPrint {


	public MbillsTokenPrint(PosPrinter printer, Map<String, Object> parameters){
		super(printer,parameters);
	}

	@Override
	protected void printTokenValue(PosPrinter printer)  {
		// Expects the parameters map to hold the token as a String under the key "token"; any
		// other stored type makes the cast throw ClassCastException.
		printQrCode(new QrCode((String) parameters.get("token")));
	}

	@Override
	protected String getInstructions() {
		return I18n.i18n("mBillsPlugin.PayWithQrCodeScan", "Buyer must scan the QR code with his/her mBills app to confirm payment.");
	}

	@Override
	protected String getTitle() {
		return I18n.i18n("mBillsPlugin.Transaction", "mBills payment");
	}

}
