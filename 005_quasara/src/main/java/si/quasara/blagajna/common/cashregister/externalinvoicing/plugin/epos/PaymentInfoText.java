/*
 * Builds a receipt text block from a payment StatusObject, labelled either approved or voided.
 * Lines wrapped in "|" and "*" use those characters as center and bold markers, and card and
 * reference values are masked or grouped before printing.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.monetaservis.StatusObject;
import si.quasara.common.i18n.DateFormatKey;

public class PaymentInfoText {
	private StatusObject status;

	public PaymentInfoText(StatusObject status) {
		this.status = status;
	}

	public String createPaymentInfoText() {
		return createInfoText("ODOBRENO");
	}

	public String createVoidInfoText() {
		return createInfoText("STORNIRANO");
	}

	private String createInfoText(String statusLabel) {
		final String CENTER = "|";
		final String BOLD = "*";

		return "--- MONETA TRANSAKCIJA ---\n" +
				CENTER + status.getIssuerName() + CENTER + "\n" +
				CENTER + I18n.i18n(status.getLastAccess().toGregorianCalendar().getTime(), DateFormatKey.SHORT_DATETIME_ZEROPAD) + CENTER + "\n" +
				"------\n" +
				"MPN: " + maskMpn(status.getMpCode()) + "\n" +
				"VCN: " + maskVcn(status.getVcn()) + "  CN: " + status.getCardType() + "\n" +
				"------\n" +
				"TID: " + status.getTID() + "\n" +
				"ACQ: " + status.getAcquirerName() + "\n" +
				"REF: " + formatRef(status.getReferenceID()) + "\n" +
				BOLD + "ZNESEK: " + status.getAmount() + BOLD + "\n" +
				BOLD + "***" + statusLabel.toUpperCase() + "***" + BOLD;
	}

	/**
	 * Splits the reference into five-character groups plus the rest, so "ABCDEFGHIJKLMNOPQRST"
	 * becomes "ABCDE FGHIJ KLMNO PQRST"; it needs at least 15 characters.
	 */
	private String formatRef(String referenceID) {
		return referenceID.substring(0, 5) + " " + referenceID.substring(5, 10) + " " + referenceID.substring(10, 15) + " " + referenceID.substring(15);
	}

	/**
	 * Replaces the first character with x and appends x, so "1234" becomes "x234x"; an empty value
	 * throws.
	 */
	private String maskVcn(String vcn) {
		return "x" + vcn.substring(1) + "x";
	}

	/**
	 * Only characters 10 to 13 stay visible, so "01234567891234" prints as "xxxx xxxx xx12 34xx";
	 * it needs at least 14 characters.
	 */
	private String maskMpn(String mpCode) {
		String visible = mpCode.substring(10, 14);
		return "xxxx xxxx xx" + visible.substring(0, 2) + " " + visible.substring(2) + "xx";
	}
}
