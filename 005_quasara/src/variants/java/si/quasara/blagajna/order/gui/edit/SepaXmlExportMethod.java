/*
 * Writes the received invoices chosen for payment into an ISO 20022 pain.001.001.03 credit
 * transfer XML file for e-banking. exportPayments builds a dom4j document and then writes it to
 * the file. The document holds one group header covering all invoices and one PmtInf block per
 * invoice, each with a single transfer from the given debtor account to the invoice's vendor.
 * Elements are added without a namespace and afterwards moved into the pain namespace by a
 * recursive pass. Besides the inherited validators, it adds one that rejects invoices whose vendor
 * lacks an IBAN-valid account with a bank SWIFT code, and gathers those vendors' names for a
 * warning.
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
import si.quasara.blagajna.party.data.common.identifier.BankAccountNumber;
import si.quasara.blagajna.party.data.common.identifier.BankAccountNumberChecker;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifierType;
import si.quasara.common.file.FileExtensionFilter;
import si.quasara.common.util.StringUtils;

public class SepaXmlExportMethod extends PaymentExportMethod
{
    /**
     * Used both as the root's default namespace and as the first half of the schemaLocation pair.
     */
    public static final String XMLNS = "urn:iso:std:iso:20022:tech:xsd:pain.001.001.03";
    /**
     * Date-only pattern, used for the requested execution date.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Second-precision local time with no zone or fraction, used for both MsgId and CreDtTm.
     */
    public static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public SepaXmlExportMethod(ReceivedInvoicesProvider invoiceProvider)
    {
        super(invoiceProvider);
    }

    @Override
    public FileFilter getFileFilter()
    {
        return new FileExtensionFilter("xml", "SEPA XML format for E-Banking (.xml)");
    }

    @Override
    public String getFileExtension()
    {
        return ".xml";
    }

    @Override
    protected List<ReceivedInvoiceValidator> getReceivedInvoiceValidators()
    {
        // Copies the inherited list so adding the extra validator does not change the list
        // returned by the superclass.
        ArrayList<ReceivedInvoiceValidator> validators = new ArrayList<>(super.getReceivedInvoiceValidators());
        // A new instance on each call, so its collected vendor names start empty for every
        // validation run that calls this method.
        validators.add(new PartyWithoutProperBankAccountNumberValidator());
        return validators;
    }

    @Override
    protected void exportPayments(File file, List<ReceivedInvoice> invoices, BankAccountNumber bankAccount) throws IOException
    {
        Document doc = createDocument(invoices, bankAccount);
        XmlUtils.writeXml(doc, file);
    }

    private Document createDocument(List<ReceivedInvoice> invoices, BankAccountNumber debtorBankAccount)
    {
        Document doc = DocumentHelper.createDocument();
        Element document = doc.addElement("Document");
        // Declares the pain namespace as the default on the root only. The xsi prefix and
        // schemaLocation are added as plain attributes with prefixed names.
        document.addNamespace("", XMLNS);
        document.addAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        document.addAttribute("xsi:schemaLocation", XMLNS + " pain.001.001.03.xsd");
        Element cstmr = document.addElement("CstmrCdtTrfInitn");
        addGroupHeader(cstmr, invoices);
        for (ReceivedInvoice invoice : invoices)
        {
            addPaymentInformation(cstmr, invoice, debtorBankAccount);
        }
        // Must run after every element has been added; any element added later would stay outside
        // the pain namespace.
        setNamespaceOnDescendants(document, XMLNS);
        return doc;
    }

    // when document is created using XMLNS constant on namespace (as above),
    // this namespace is not inherited by its descendants and needs to be
    // manually specified (as below) ...
    private static void setNamespaceOnDescendants(Element element, String ns)
    {
        // Replaces each element's name with an unprefixed name in the given namespace, then
        // recurses depth-first through all its children.
        element.setQName(QName.get(element.getName(), ns));
        for (Element child : element.elements())
        {
            setNamespaceOnDescendants(child, ns);
        }
    }

    private void addGroupHeader(Element cstmr, List<ReceivedInvoice> invoices)
    {
        Element grpHdr = cstmr.addElement("GrpHdr");
        Date now = new Date();
        // MsgId and CreDtTm both come from the same instant, formatted to the second.
        grpHdr.addElement("MsgId").addText(TIMESTAMP_FORMAT.format(now));
        grpHdr.addElement("CreDtTm").addText(TIMESTAMP_FORMAT.format(now));
        // The count equals the invoice list size because each invoice produces exactly one
        // CdtTrfTxInf.
        grpHdr.addElement("NbOfTxs").addText(String.valueOf(invoices.size()));
        // CtrlSum adds up the same per-invoice totals written in each InstdAmt, as a plain decimal
        // without exponent. For example, totals of 100.00 and 25.50 give 125.50.
        grpHdr.addElement("CtrlSum").addText(getSum(invoices).getAmount().toPlainString());
        Element initgPty = grpHdr.addElement("InitgPty");
        initgPty.addElement("Nm").addText(Party.defaultParty().getName());
        Element othr = initgPty.addElement("Id").addElement("OrgId").addElement("Othr");
        othr.addElement("Id").addText(Party.defaultParty().getVatNumber());
        othr.addElement("SchmeNm").addElement("Cd").addText("TXID");
    }

    private Money getSum(List<ReceivedInvoice> invoices)
    {
        // Starts from zero, so an empty invoice list gives a zero control sum.
        Money sum = new Money(BigDecimal.ZERO);
        for (ReceivedInvoice invoice : invoices)
        {
            sum = sum.add(getTotal(invoice));
        }
        return sum;
    }

    private void addPaymentInformation(Element cstmr, ReceivedInvoice invoice, BankAccountNumber debtorBankAccount)
    {
        Element pmtInf = cstmr.addElement("PmtInf");
        // PmtInfId and the EndToEndId inside the transaction are both built by buildOurReference,
        // so they carry the same value.
        pmtInf.addElement("PmtInfId").addText(buildOurReference(invoice));
        pmtInf.addElement("PmtMtd").addText("TRF");
        pmtInf.addElement("BtchBookg").addText("false");
        // When the invoice has no payment due date, the execution date falls back to the export
        // day.
        pmtInf.addElement("ReqdExctnDt").addText(DATE_FORMAT.format
        (
            invoice.getPaymentDueDate() == null ? new Date() : invoice.getPaymentDueDate()
        ));
        // Name and address come from the order's purchaser, while the IBAN and BIC come from the
        // debtor account passed in.
        PartySummary debtor = invoice.getOrder().getPurchaser();
        Element dbtr = pmtInf.addElement("Dbtr");
        dbtr.addElement("Nm").addText(debtor.getName());
        addPostalAddressTo(dbtr, debtor.getGeographicAddress());
        pmtInf.addElement("DbtrAcct").addElement("Id").addElement("IBAN").addText(formatIBAN(debtorBankAccount));
        // The debtor account must have a bank here, because its SWIFT code is read without a null
        // check.
        pmtInf.addElement("DbtrAgt").addElement("FinInstnId").addElement("BIC").addText(debtorBankAccount.getBank().getSwift());
        addCreditTransferTransactionInformation(pmtInf, invoice);
    }


    private String buildOurReference(ReceivedInvoice invoice)
    {
        // The fixed prefix is followed directly by the invoice's full number, with no separator.
        return "SI00" + invoice.getNumber().getFullNumber();
    }

    private void addCreditTransferTransactionInformation(Element pmtInf, ReceivedInvoice invoice)
    {
        Element cdtTrfTxInf = pmtInf.addElement("CdtTrfTxInf");
        cdtTrfTxInf.addElement("PmtId").addElement("EndToEndId").addText(buildOurReference(invoice));
        Element pmtTpInf = cdtTrfTxInf.addElement("PmtTpInf");
        pmtTpInf.addElement("InstrPrty").addText("NORM");
        pmtTpInf.addElement("SvcLvl").addElement("Cd").addText("SEPA");
        pmtTpInf.addElement("LclInstrm").addElement("Prtry").addText("SEPA");
        // The currency is always written as EUR, whatever the Money value holds.
        cdtTrfTxInf.addElement("Amt").addElement("InstdAmt").addAttribute("Ccy", "EUR").addText(getTotal(invoice).getAmount().toPlainString());
        cdtTrfTxInf.addElement("ChrgBr").addText("SLEV");
        PartySummary creditor = invoice.getOrder().getVendor();
        BankAccountNumber bankAccount = invoice.getBankAccountNumber();
        // Uses the invoice's own account, or else the first account in the vendor party's bank
        // account collection. When neither exists, the BIC and IBAN are written as empty text. The
        // validator instead checks the party's registered BANK_ACCOUNT identifier, so the two can
        // read different accounts.
        if (bankAccount == null)
        {
            bankAccount = creditor.getParty().getBankAccounts().isEmpty() ? null : (BankAccountNumber) creditor.getParty().getBankAccounts().iterator().next();
        }
        Bank bank = bankAccount == null ? null : bankAccount.getBank();
        cdtTrfTxInf.addElement("CdtrAgt").addElement("FinInstnId").addElement("BIC").addText(bank == null ? "" : bank.getSwift());
        Element cdtr = cdtTrfTxInf.addElement("Cdtr");
        cdtr.addElement("Nm").addText(creditor.getName());
        addPostalAddressTo(cdtr, creditor.getGeographicAddress());
        cdtTrfTxInf.addElement("CdtrAcct").addElement("Id").addElement("IBAN").addText(bankAccount == null ? "" : formatIBAN(bankAccount));
        cdtTrfTxInf.addElement("Purp").addElement("Cd").addText("OTHR");
        Element strd = cdtTrfTxInf.addElement("RmtInf").addElement("Strd");
        Element cdtrRefInf = strd.addElement("CdtrRefInf");
        cdtrRefInf.addElement("Tp").addElement("CdOrPrtry").addElement("Cd").addText("SCOR");
        // With no payment reference the fixed SI99 is used; otherwise SI is followed by the
        // reference's model and then its reference, with no separator.
        String reference = invoice.getPaymentReference() == null ? "SI99" : "SI" + invoice.getPaymentReference().getModel() + invoice.getPaymentReference().getReference();
        cdtrRefInf.addElement("Ref").addText(reference);
        // Free-text remittance line carrying the invoice number.
        strd.addElement("AddtlRmtInf").addText("Placilo racuna " + invoice.getInvoiceNumber());
    }

    private String formatIBAN(BankAccountNumber bankAccount)
    {
        // Strips spaces and hyphens from the stored identifier, so a number written in groups
        // becomes one unbroken string.
        return StringUtils.removeSpaces(bankAccount.getIdentifier()).replace("-", "");
    }

    private Money getTotal(ReceivedInvoice invoice)
    {
        // The order's gross total after both discounts is used for both InstdAmt and CtrlSum, so
        // the two stay consistent.
        return invoice.getOrder().getGrossTotalWithBothDiscounts();
    }

    /**
     * Address and country must be non-null because the country code is always written. Each of the
     * address line, the additional line and the post line is added only when non-empty, giving
     * zero to three AdrLine elements.
     */
    private void addPostalAddressTo(Element dbtr, GeographicAddressFields address)
    {
        Element pstlAdr = dbtr.addElement("PstlAdr");
        pstlAdr.addElement("Ctry").addText(address.getCountry().getCode());
        if (!StringUtils.isEmptyOrNull(address.getAddressLine()))
        {
            pstlAdr.addElement("AdrLine").addText(address.getAddressLine());
        }
        if (!StringUtils.isEmptyOrNull(address.getAdditionalAddressLine()))
        {
            pstlAdr.addElement("AdrLine").addText(address.getAdditionalAddressLine());
        }
        if (address.getPost() != null && !StringUtils.isEmptyOrNull(address.getPost().getFullPost()))
        {
            pstlAdr.addElement("AdrLine").addText(address.getPost().getFullPost());
        }
    }

    // ------------------------------------------------------------------------------------------------------------
    // validators
    // ------------------------------------------------------------------------------------------------------------

    private class PartyWithoutProperBankAccountNumberValidator implements ReceivedInvoiceValidator
    {
        /**
         * Gathers vendor names across every isValid call on this instance; as a set, it lists a
         * vendor with several failing invoices only once.
         */
        private Set<String> partiesWithImproperBankAccountNumbers = new HashSet<>();

        @Override
        public boolean isValid(ReceivedInvoice invoice)
        {
            PartySummary vendorSummary = invoice.getOrder().getVendor();
            if (vendorSummary == null)
            {
                // An invoice with no vendor is rejected without recording a name, so it does not
                // appear in the warning text.
                return false;
            }
            Party party = vendorSummary.getParty();
            // Checks the invoice's own account when it has one, otherwise the party's registered
            // BANK_ACCOUNT identifier.
            BankAccountNumber bankAccount = invoice.getBankAccountNumber() != null ? invoice.getBankAccountNumber() : (BankAccountNumber) party.getRegisteredIdentifier(RegisteredIdentifierType.BANK_ACCOUNT);
            // All four must hold: an account, a bank on it, a non-empty SWIFT code, and an
            // identifier that passes the checker. Any failure records the vendor's name.
            if (bankAccount != null &&
                bankAccount.getBank() != null &&
               !StringUtils.isEmptyOrNull(bankAccount.getBank().getSwift()) &&
                isValidIBAN(bankAccount))
            {
                return true;
            }
            else
            {
                partiesWithImproperBankAccountNumbers.add(party.getName());
                return false;
            }
        }

        private boolean isValidIBAN(BankAccountNumber bankAccount)
        {
            try
            {
                BankAccountNumberChecker.checkBankAccountNumber(bankAccount.getIdentifier());
                return true;
            }
            catch (Exception e)
            {
                return false;
            }
        }

        @Override
        public String getWarningText()
        {
            if (partiesWithImproperBankAccountNumbers.isEmpty())
            {
                // Null tells the caller there is nothing to warn about.
                return null;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(I18n.i18n("PurchaseOrdersForm.PartiesWithImproperBankAccountNumbers", "The following parties either have no bank BIC/SWIFT defined on their bank accounts or their bank account numbers are not proper IBAN numbers:"));
            sb.append("\n\n");
            List<String> sorted = new ArrayList<String>(partiesWithImproperBankAccountNumbers);
            // Sorted in natural String order so the list is stable regardless of the set's
            // iteration order.
            Collections.sort(sorted);
            for (String s : sorted)
            {
                sb.append(s);
                sb.append("\n");
            }
            sb.append("\n");
            sb.append(I18n.i18n("PurchaseOrdersForm.ReceivedInvoicesFromListAreNotExported"));
            return sb.toString();
        }
    }

}
