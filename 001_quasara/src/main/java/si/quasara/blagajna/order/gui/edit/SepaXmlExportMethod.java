/*
 * Writes the received invoices picked for payment as an ISO 20022 pain.001.001.03 credit transfer
 * XML file. exportPayments has createDocument build a dom4j tree and then hands it to
 * XmlUtils.writeXml. The tree holds one group header with the transaction count and control sum,
 * then one PmtInf per invoice, each holding exactly one CdtTrfTxInf. The payer's IBAN and BIC come
 * from the BankStatementSettings, and the payee's come from the invoice's own bank account or else
 * the vendor's first one. An added validator flags invoices whose exported account lacks a SWIFT
 * code or fails the account number check.
 */
package si.quasara.blagajna.order.gui.edit;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.util.XmlUtils;
import si.quasara.blagajna.order.data.ReceivedInvoice;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;
import si.quasara.blagajna.party.data.common.identifier.Bank;
import si.quasara.blagajna.party.data.common.identifier.BankAccount;
import si.quasara.blagajna.party.data.common.identifier.BankAccountNumberChecker;
import si.quasara.blagajna.till.data.BankStatementSettings;
import si.quasara.common.file.FileExtensionFilter;
import si.quasara.common.util.StringUtils;

/**
 * Builds SEPA credit transfer exports in the ISO 20022 pain.001.001.03 XML format.
 */
public class SepaXmlExportMethod extends PaymentExportMethod {

	/**
	 * Namespace URI, written as the default namespace on the root and given to every element at
	 * the end of createDocument; it also forms the first half of xsi:schemaLocation.
	 */
	public static final String XMLNS = "urn:iso:std:iso:20022:tech:xsd:pain.001.001.03";
	/**
	 * DATE_FORMAT fills ReqdExctnDt, and TIMESTAMP_FORMAT fills MsgId and CreDtTm; both are static
	 * and shared by every instance.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	public static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	public SepaXmlExportMethod(ReceivedInvoicesProvider invoiceProvider) {
		super(invoiceProvider);
	}

	@Override
	public FileFilter getFileFilter() {
		return new FileExtensionFilter("xml", "SEPA XML format for E-Banking (.xml)");
	}
	
	@Override
	public String getFileExtension() {
		return ".xml";
	}
	
	@Override
	protected List<ReceivedInvoiceValidator> getReceivedInvoiceValidators() {
		// Copies the inherited list with the ArrayList constructor so the superclass's list is not
		// changed, then appends the bank account check after the inherited validators.
		ArrayList<ReceivedInvoiceValidator> validators = new ArrayList<ReceivedInvoiceValidator>(super.getReceivedInvoiceValidators());
		validators.add(new PartyWithoutProperBankAccountNumberValidator());
		return validators;
	}

	@Override
	protected void exportPayments(File file, List<ReceivedInvoice> invoices, BankStatementSettings bankStatementSettings) throws IOException {
		// The whole tree is built in memory before writeXml is called, so an exception while
		// building stops the export before this method writes to the file.
		Document doc = createDocument(invoices, bankStatementSettings);
		XmlUtils.writeXml(doc, file);
	}

	/**
	 * Order matters: GrpHdr must precede the PmtInf blocks, and the namespace pass must run last
	 * so it reaches every element added before it.
	 */
	private Document createDocument(List<ReceivedInvoice> invoices, BankStatementSettings bankStatementSettings) {
		Document doc = DocumentHelper.createDocument();
		Element document = doc.addElement("Document");
		document.addNamespace("", XMLNS);
		document.addAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		document.addAttribute("xsi:schemaLocation", XMLNS + " pain.001.001.03.xsd");
		Element cstmr = document.addElement("CstmrCdtTrfInitn");
		addGroupHeader(cstmr, invoices);
		for (ReceivedInvoice invoice : invoices) {
			addPaymentInformation(cstmr, invoice, bankStatementSettings);
		}
		// Put every element into the default namespace, not only the root.
		setNamespaceOnDescendants(document, XMLNS);
		return doc;
	}

	/**
	 * Walks depth first from the given element, itself included, and replaces each element's QName
	 * with the same name in namespace ns.
	 */
	private static void setNamespaceOnDescendants(Element element, String ns) {
		element.setQName(QName.get(element.getName(), ns));
		for (Element child : (List<Element>) element.elements()) {
			setNamespaceOnDescendants(child, ns);
		}
	}

	private void addGroupHeader(Element cstmr, List<ReceivedInvoice> invoices) {
		Element grpHdr = cstmr.addElement("GrpHdr");
		
		// A single Date is used so MsgId and CreDtTm carry the same second.
		Date now = new Date();
		
		grpHdr.addElement("MsgId").addText(TIMESTAMP_FORMAT.format(now));
		grpHdr.addElement("CreDtTm").addText(TIMESTAMP_FORMAT.format(now));
		// Each invoice becomes exactly one transaction, so the count equals the list size.
		grpHdr.addElement("NbOfTxs").addText(String.valueOf(invoices.size()));
		// Sums the same getTotal values that each InstdAmt shows, so CtrlSum equals the sum of the
		// amounts; toPlainString avoids exponent notation such as 1E+3.
		grpHdr.addElement("CtrlSum").addText(getSum(invoices).getAmount().toPlainString());
		
		Element initgPty = grpHdr.addElement("InitgPty");

		// The initiating party is the default party, identified by its VAT number under scheme
		// code TXID.
		initgPty.addElement("Nm").addText(Party.defaultParty().getName());

		Element othr = initgPty.addElement("Id").addElement("OrgId").addElement("Othr");
		othr.addElement("Id").addText(Party.defaultParty().getVatNumber());
		othr.addElement("SchmeNm").addElement("Cd").addText("TXID");
	}

	private Money getSum(List<ReceivedInvoice> invoices) {
		// Starts from zero and adds each invoice's total; an empty list leaves the zero sum.
		Money sum = new Money(BigDecimal.ZERO);
		for (ReceivedInvoice invoice : invoices)
			sum = sum.add(getTotal(invoice));
		return sum;
	}

	private void addPaymentInformation(Element cstmr, ReceivedInvoice invoice, BankStatementSettings bankStatementSettings) {
		Element pmtInf = cstmr.addElement("PmtInf");
		
		// The same string, "SI00" plus the invoice's full number, also serves as the EndToEndId
		// below.
		pmtInf.addElement("PmtInfId").addText(buildOurReference(invoice));
		pmtInf.addElement("PmtMtd").addText("TRF");
		// false asks the bank to book each payment on its own instead of as one batch.
		pmtInf.addElement("BtchBookg").addText("false");

		// When the invoice has no due date, today is requested as the execution date.
		pmtInf.addElement("ReqdExctnDt").addText(DATE_FORMAT.format(invoice.getPaymentDueDate() == null ? new Date() : invoice.getPaymentDueDate()));

		// The debtor name and address are taken from the order's purchaser, while the debtor
		// account and BIC come from the settings.
		PartySummary debtor = invoice.getOrder().getPurchaser();
		Element dbtr = pmtInf.addElement("Dbtr");
		dbtr.addElement("Nm").addText(debtor.getName());
		addPostalAddressTo(dbtr, debtor.getGeographicAddress());
		
		pmtInf.addElement("DbtrAcct").addElement("Id").addElement("IBAN").
			addText(formatIBAN(bankStatementSettings.getNumber()));
		pmtInf.addElement("DbtrAgt").addElement("FinInstnId").addElement("BIC").addText(bankStatementSettings.getBank().getSwift());
		
		addCreditTransferTransactionInformation(pmtInf, invoice);
	}

	private String buildOurReference(ReceivedInvoice invoice) {
		return "SI00" + invoice.getNumber().getFullNumber();
	}

	/**
	 * Fills the single transaction of a PmtInf: its identifiers, SEPA service level, EUR amount,
	 * creditor agent, name, address and IBAN, and a structured remittance with an SCOR reference
	 * plus a free text line.
	 */
	private void addCreditTransferTransactionInformation(Element pmtInf, ReceivedInvoice invoice) {
		Element cdtTrfTxInf = pmtInf.addElement("CdtTrfTxInf");

		cdtTrfTxInf.addElement("PmtId").addElement("EndToEndId").addText(buildOurReference(invoice));

		Element pmtTpInf = cdtTrfTxInf.addElement("PmtTpInf");
		pmtTpInf.addElement("InstrPrty").addText("NORM");
		pmtTpInf.addElement("SvcLvl").addElement("Cd").addText("SEPA");
		pmtTpInf.addElement("LclInstrm").addElement("Prtry").addText("SEPA");

		// Currency is always written as EUR, whatever the order's own currency is.
		cdtTrfTxInf.addElement("Amt").addElement("InstdAmt").addAttribute("Ccy", "EUR").addText(getTotal(invoice).getAmount().toPlainString());

		// SLEV means charges follow the SEPA service level rules.
		cdtTrfTxInf.addElement("ChrgBr").addText("SLEV");

		PartySummary creditor = invoice.getOrder().getVendor();
		
		BankAccount bankAccount = invoice.getBankAccount();
		// Same fallback as in the validator, so the account written here is the one that was
		// checked; with no account at all, both BIC and IBAN are written as empty strings.
		if (bankAccount == null && !creditor.getParty().getBankAccounts().isEmpty()) {
			bankAccount = creditor.getParty().getBankAccounts().iterator().next();
		}
		Bank bank = bankAccount == null ? null : bankAccount.getBank();
		cdtTrfTxInf.addElement("CdtrAgt").addElement("FinInstnId").addElement("BIC").addText(bank == null ? "" : bank.getSwift());

		Element cdtr = cdtTrfTxInf.addElement("Cdtr");
		cdtr.addElement("Nm").addText(creditor.getName());
		addPostalAddressTo(cdtr, creditor.getGeographicAddress());
				
		cdtTrfTxInf.addElement("CdtrAcct").addElement("Id").addElement("IBAN").addText(bankAccount == null ? "" : formatIBAN(bankAccount.getNumber()));
		
		cdtTrfTxInf.addElement("Purp").addElement("Cd").addText("OTHR");
		
		Element strd = cdtTrfTxInf.addElement("RmtInf").addElement("Strd");
		
		Element cdtrRefInf = strd.addElement("CdtrRefInf");
		cdtrRefInf.addElement("Tp").addElement("CdOrPrtry").addElement("Cd").addText("SCOR");
		// Without a payment reference it writes "SI99"; otherwise "SI" plus model plus reference,
		// e.g. model "12" and reference "3456" give "SI123456".
		String reference = invoice.getPaymentReference() == null ? "SI99" : "SI" + invoice.getPaymentReference().getModel() + invoice.getPaymentReference().getReference();
		cdtrRefInf.addElement("Ref").addText(reference);
		
		// Free text line: "Placilo racuna" followed by the invoice number.
		strd.addElement("AddtlRmtInf").addText("Placilo racuna " + invoice.getInvoiceNumber());
	}

	private String formatIBAN(String bankAccountNumber) {
		// Removes spaces through StringUtils.removeSpaces and then every hyphen, e.g. "SI56
		// 0201-0001 2345 678" becomes "SI56020100012345678".
		return StringUtils.removeSpaces(bankAccountNumber).replace("-", "");
	}

	private Money getTotal(ReceivedInvoice invoice) {
		// The order's gross total with both discounts is the single amount source for CtrlSum and
		// InstdAmt.
		return invoice.getOrder().getGrossTotalWithBothDiscounts();
	}

	/**
	 * Serves both Dbtr and Cdtr; the country code is always written, and up to three AdrLine
	 * entries follow, each skipped when null or empty.
	 */
	private void addPostalAddressTo(Element dbtr, GeographicAddressFields address) {
		Element pstlAdr = dbtr.addElement("PstlAdr");
		pstlAdr.addElement("Ctry").addText(address.getCountry().getCode());
		if (!StringUtils.isEmptyOrNull(address.getAddressLine())) pstlAdr.addElement("AdrLine").addText(address.getAddressLine());
		if (!StringUtils.isEmptyOrNull(address.getAdditionalAddressLine())) pstlAdr.addElement("AdrLine").addText(address.getAdditionalAddressLine());
		if (address.getPost() != null && !StringUtils.isEmptyOrNull(address.getPost().getFullPost())) {
			pstlAdr.addElement("AdrLine").addText(address.getPost().getFullPost());
		}
	}

	/**
	 * Accepts an invoice only if the account that is exported (the invoice's own, otherwise the
	 * vendor's first) has a bank with a non-empty SWIFT code and a number the checker accepts.
	 * Rejected vendor names go into a set, so a vendor with
	 * several invoices is listed once. Each call to getReceivedInvoiceValidators creates a fresh
	 * instance.
	 */
	private class PartyWithoutProperBankAccountNumberValidator implements ReceivedInvoiceValidator {
		
		/**
		 * Collects names across all isValid calls of this instance; getWarningText reads them
		 * afterwards.
		 */
		private Set<String> partiesWithImproperBankAccountNumbers = new HashSet<String>();
		
		@Override
		public boolean isValid(ReceivedInvoice invoice) {
			PartySummary vendorSummary = invoice.getOrder().getVendor();
			// A missing vendor is rejected without adding a name, so it never shows up in the
			// warning.
			if (vendorSummary == null) return false;
			Party party = vendorSummary.getParty();
			BankAccount bankAccount = invoice.getBankAccount();
			if (bankAccount == null && !party.getBankAccounts().isEmpty()) bankAccount = party.getBankAccounts().iterator().next();
			if (bankAccount != null && bankAccount.getBank() != null && !StringUtils.isEmptyOrNull(bankAccount.getBank().getSwift()) && isValidIBAN(bankAccount)) {
				return true;
			}
			else {
				partiesWithImproperBankAccountNumbers.add(party.getName());
				return false;
			}
		}

		private boolean isValidIBAN(BankAccount bankAccount) {
			try {
				// Any exception from the checker counts as an invalid number; only a normal return
				// counts as valid.
				BankAccountNumberChecker.checkBankAccountNumber(bankAccount.getNumber());
				return true;
			}
			catch (Exception e) {
				return false;
			}
		}

		@Override
		public String getWarningText() {
			// Returns null when no invoice was rejected.
			if (partiesWithImproperBankAccountNumbers.isEmpty()) return null;
			else {
				StringBuilder sb = new StringBuilder();
				sb.append(I18n.i18n("PurchaseOrdersForm.PartiesWithImproperBankAccountNumbers", "The following parties either have no bank BIC/SWIFT defined on their bank accounts or their bank account numbers are not proper IBAN numbers:"));
				sb.append("\n\n");
				
				// Copies the set into a list and sorts it so the names appear alphabetically.
				List<String> sorted = new ArrayList<String>(partiesWithImproperBankAccountNumbers); 
				Collections.sort(sorted);
				for (String s : sorted) {
					sb.append(s);
					sb.append("\n");
				}
				
				sb.append("\n");
				sb.append(I18n.i18n("PurchaseOrdersForm.ReceivedInvoicesFromListAreNotExported"));
				return sb.toString();
			}
		}
	}
}
