/*
 * Builds a QR code whose content is the given value wrapped in a fixed prefix and suffix.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.valu.print;

import si.quasara.fiscalisation.slo.QrCode;

public class ValuQrCode extends QrCode {
	public ValuQrCode(String value) {
		super("VA" + value + "LU");
	}
}
