/*
 * Prints a transaction slip from a StatusResponse. The slip has the receipt header, the issuer and
 * last-access time, masked MPN and VCN, terminal, acquirer and reference data, and the amount with
 * a status label. It ends by calling the inherited print. The helpers that format strings return
 * an empty string for an empty or null input. Otherwise they expect fixed minimum lengths.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.valu.print;

import si.quasara.blagajna.common.cashregister.paymentplugin.common.print.AbstractSlipPrint;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.blagajna.sale.report.ZMasterReportPrint;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.StringUtils;
import si.quasara.moneta.data.StatusResponse;
import si.quasara.moneta.data.TransactionStatus;

class SlipPrint extends AbstractSlipPrint {

	public SlipPrint(PosPrinter printer) {
		super(printer);
	}

	public void printSlip(StatusResponse response) {
		printHeader();

		printer.printCenter("--- MONETA TRANSAKCIJA ---");
		printer.printCenter(response.getIssuerName());
		printer.printCenter(I18n.i18n(response.getLastAccess(), DateFormatKey.SHORT_DATETIME_ZEROPAD));
		printer.printSingleLine();

		printer.println("MPN: " + maskMpn(response.getMpCode()));
		printer.println("VCN: " + maskVcn(response.getVcn()) + "  CN: " + response.getCardType());
		printer.printSingleLine();

		printer.println("TID: " + response.getTid());
		printer.println("ACQ: " + response.getAcquirerName());
		printer.println("REF: " + formatRef(response.getReferenceId()));

		printer.printlnDoubleSize("ZNESEK: " + response.getAmount());
		printer.printlnDoubleSize("***" + getStatusLabel(response) + "***");
		printer.printSingleLine();
		printer.newLine();

		print(false);

	}

	private String getStatusLabel(StatusResponse status) {
		// REVERSED is the only status labelled as reversed; every other status prints the approved
		// label.
		return status.getStatus() == TransactionStatus.REVERSED ? "STORNIRANO" : "ODOBRENO";
	}

	private String maskCardNumber(String cardNumber) {
		String visiblePart = cardNumber.substring(cardNumber.length() - 4);
		return StringUtils.repeatChar('*', cardNumber.length() - 4) + visiblePart;
	}

	private void printHeader() {
		ZMasterReportPrint.printHeader(printer, OrganizationUnitSettings.getInstance().getReceiptHeader());

	}

	/**
	 * Needs at least 15 characters and splits the reference into groups of five plus the rest. For
	 * example, "ABCDEFGHIJKLMNOPQRST" becomes "ABCDE FGHIJ KLMNO PQRST".
	 */
	private String formatRef(String referenceID) {
		if (StringUtils.isEmptyOrNull(referenceID)) {
			return "";
		}
		return (referenceID.substring(0, 5) + " " + referenceID.substring(5, 10) + " " + referenceID.substring(10, 15)
				+ " " + referenceID.substring(15));
	}

	/**
	 * Replaces the first character and appends a marker. For example, "1234" becomes "x234x".
	 */
	private String maskVcn(String vcn) {
		if (StringUtils.isEmptyOrNull(vcn)) {
			return "";
		}
		return "x" + vcn.substring(1) + "x";
	}

	/**
	 * Needs at least 14 characters and keeps only characters 10 to 13. For example,
	 * "12345678901234" becomes "xxxx xxxx xx12 34xx".
	 */
	private String maskMpn(String mpCode) {
		if (StringUtils.isEmptyOrNull(mpCode)) {
			return "";
		}
		String visible = mpCode.substring(10, 14);
		return "xxxx xxxx xx" + visible.substring(0, 2) + " " + visible.substring(2) + "xx";
	}

}
