package si.quasara.blagajna.printer;

import java.util.Map;

import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.fiscalisation.slo.QrCode;

/**
 * A print that carries a QR code, such as a payment token for the buyer's phone to scan.
 */
public abstract class QrCodePrint extends Print {

	public QrCodePrint(PosPrinter printer, Map<String, Object> parameters) {
		super(printer, parameters);
	}

	protected void printQrCode(QrCode qrCode) {
		printer.printQrCode(qrCode);
	}
}
