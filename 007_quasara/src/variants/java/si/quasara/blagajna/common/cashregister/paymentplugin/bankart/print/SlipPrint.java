/*
 * Prints one card-payment slip from a terminal transaction response. The slip starts with the
 * receipt header, the terminal and merchant IDs and the card issuer. It continues with EMV fields,
 * the masked card number, the transaction details and the amount. Closing lines follow, and the
 * inherited print(false) is called last.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.bankart.print;

import java.math.BigDecimal;

import si.quasara.bankart.CryptogramType;
import si.quasara.bankart.EmvData;
import si.quasara.bankart.protocol.RequestTransactionResponse;
import si.quasara.bankart.protocol.TransactionType;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.print.AbstractSlipPrint;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.blagajna.sale.report.ZMasterReportPrint;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.StringUtils;

class SlipPrint extends AbstractSlipPrint {

	public SlipPrint(PosPrinter printer) {
		super(printer);
	}

	public void printSlip(RequestTransactionResponse response) {

		printHeader();

		printer.newLine();

		printer.printlnLeftRight("TERMINAL", String.valueOf(response.getTID()));
		printer.printlnLeftRight("TERMINAL ID", String.valueOf(response.getTID()));
		printer.printlnLeftRight("MID", response.getMID());

		printer.printCenterDoubleSize(response.getCardCompanyName());

		printer.newLine();

		EmvData emvData = response.getEmvData();
		// EMV data fills two left/right rows here and is read again at the end for the cryptogram
		// line.
		printer.printlnLeftRight("AID " + emvData.getAid(), "APN " + emvData.getApn());
		printer.printlnLeftRight("TVR " + emvData.getTvr(), "CVMR " + emvData.getCvmr());
		printer.println(maskCardNumber(response.getCardNumber()));

		printer.newLine();

		// The transaction type decides three later steps: the printed name, the sign of the amount
		// and the sale-only lines.
		TransactionType transactionType = response.getTransactionType();
		printer.println(transactionType.getPublicName());

		printer.printlnLeftRight("ZBIRNIK ŠT. " + response.getBatchNumber(), "ŠT. POTRDILA " + response.getTransactionNumber());
		printer.println("DATUM IN URA " + I18n.i18n(response.getTransactionDate(),
				DateFormatKey.SHORT_DATETIMESECONDS_ZEROPAD));
		printer.printRight("(C1)ŠIFRA AVT. " + response.getAuthorizationCode());

		printer.printlnLeftRight("KODA " + response.getFullResponseCode(), response.getMessage() + ":"
				+ response.getAuthorizationCode());

		BigDecimal amount = response.getTransactionAmount();
		// A void prints the negated amount, so a void of 12.50 is printed as the money value of
		// -12.50; every other type prints the amount as received.
		printer.printlnLeftRight(
				"ZNESEK",
				new Money(transactionType == TransactionType.VOID_TRANSACTION ? amount.negate() : amount)
						.toLocalizedString());

		// The debit-consent and thank-you lines are printed only for sales.
		if(transactionType == TransactionType.SALE) {
			printer.printCenter("BREMENITE MOJ RAČUN ZA GORNJI ZNESEK");
			printer.newLine();
			printer.printCenter("HVALA ZA OBISK");
			printer.newLine();
		}
		// Three blank lines leave room for the customer's signature above the signature rule.
		if(response.getPrintSignatureLine()) {
			printer.newLine();
			printer.newLine();
			printer.newLine();
			printer.println("PODPIS: ___________________________");
			printer.newLine();
		}
		printer.printCenter("SHRANITE POTRDILO");
		printer.newLine();

		CryptogramType cryptogramType = emvData.getCryptogramInformationData();
		// When cryptogram information is present, the line starts with its name and its value in
		// parentheses and then the application cryptogram; otherwise it shows only the cryptogram.
		printer.println((cryptogramType != null ? cryptogramType.name() + "(" + cryptogramType.getValue() + ") " : "") + emvData.getApplicationCryptogram());

		print(false);
	}

	private String maskCardNumber(String cardNumber) {
		// Keeps the last four characters and replaces every earlier one with '*', so a 16-digit
		// number becomes twelve asterisks followed by its last four digits. The number must have
		// at least four characters, or substring throws.
		String last4digits = cardNumber.substring(cardNumber.length() - 4);
		return StringUtils.repeatChar('*', cardNumber.length() - 4) + last4digits;
	}

	private void printHeader() {
		// The header text comes from the organisation unit settings singleton, and the Z report's
		// header routine lays it out.
		ZMasterReportPrint.printHeader(printer, OrganizationUnitSettings.getInstance().getReceiptHeader());
	}


}
