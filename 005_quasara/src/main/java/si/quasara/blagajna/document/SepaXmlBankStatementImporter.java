/*
 * Reads a SEPA XML statement whose root holds a BkToCstmrStmt element, walking each Stmt and each
 * Ntry inside it. Every entry becomes one LineSummary appended to the shared lines list. The
 * CdtDbtInd flag sets the amount's sign, picks which related party is the counterparty and decides
 * which reference counts as ours. RemittanceInformation pulls the creditor reference and the
 * purpose from each entry's transaction details. Any failure during parsing or the walk is turned
 * into a UserException.
 */
package si.quasara.blagajna.document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.util.XmlUtils;
import si.quasara.blagajna.till.data.BankStatementFileFormat;
import si.quasara.common.UserException;
import si.quasara.common.util.ObjectUtils;

public class SepaXmlBankStatementImporter extends BankStatementImporter {

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Collects entries from every Stmt in document order. Repeated imports on one instance append
     * to it.
     */
    private List<LineSummary> lines = new ArrayList<LineSummary>();

    public SepaXmlBankStatementImporter() {

        super(BankStatementFileFormat.SEPA_XML);

    }

    @Override
    public void importStatementFromFile(File file) throws IOException {

        try {

            Document doc = XmlUtils.parseFile(file);
            processDocument(doc);

        } catch (FileNotFoundException e) {

            // A missing file gets its own message. Every other exception, including a bad booking
            // date or amount found deep in the walk, is logged and reported as a read error.
            throw new UserException(e, I18n.i18n("BankStatementForm.FileNotFound", "File does not exist"));

        } catch (Exception e) {

            LOG.warn("Cannot parse SEPA XML bank statement", e);
            throw new UserException(e, I18n.i18n("BankStatementForm.FileReadError", "File read error"));

        }

    }

    private void processDocument(Document doc) {

        Element document = doc.getDocumentElement();
        Element bkToCstmrStmt = XmlUtils.getChild(document, "BkToCstmrStmt");
        processBkToCstmrStmt(bkToCstmrStmt);

    }

    private void processBkToCstmrStmt(Element bkToCstmrStmt) {

        // Each Stmt has its own statement number, so lines from several statements in one file
        // stay apart.
        for (Element stmt : XmlUtils.getChildren(bkToCstmrStmt, "Stmt")) {

            processStmt(stmt);

        }

    }

    @SuppressWarnings("unused")
    private Date getStatementDate(Element bkToCstmrStmt) {

        Element grpHdr = XmlUtils.getChild(bkToCstmrStmt, "GrpHdr");
        Element creDtTm = XmlUtils.getChild(grpHdr, "CreDtTm");
        return parseDate(XmlUtils.getText(creDtTm));

    }

    private Date parseDate(String text) {

        try {

            return DATE_FORMAT.parse(text);
            
        } catch (ParseException e) {
            
            throw new IllegalArgumentException("Cannot parse date " + text);
            
        }
    }

    private void processStmt(Element stmt) {

        // LglSeqNb gives the statement number attached to every line of this statement.
        String statementNumber = XmlUtils.getText(XmlUtils.getChild(stmt, "LglSeqNb"));

        Element acct = XmlUtils.getChild(stmt, "Acct");
        @SuppressWarnings("unused")
        String ourAccountNumber = getAccountNumber(acct);

        Element ccy = XmlUtils.getChild(acct, "Ccy");
        // The account currency is optional and serves only as a fallback for entries whose Amt has
        // no Ccy attribute.
        String accountCurrencyCode = ccy == null ? null : XmlUtils.getText(ccy);

        for (Element ntry : XmlUtils.getChildren(stmt, "Ntry")) {

            // Only the exact text "DBIT" counts as a debit; any other or missing indicator is
            // treated as a credit.
            boolean isDebit = "DBIT".equals(XmlUtils.getText(XmlUtils.getChild(ntry, "CdtDbtInd")));

            Element ntryDtls = XmlUtils.getChild(ntry, "NtryDtls");

            Element txDtls = XmlUtils.getChild(ntryDtls, "TxDtls");
            
            Element rltdPties = XmlUtils.getChild(txDtls, "RltdPties");
            
            Element refs = XmlUtils.getChild(txDtls, "Refs");

            // EndToEndId comes from the debtor's side, so it is our reference on debits and theirs
            // on credits.
            String debtorReference = XmlUtils.getText(XmlUtils.getChild(refs, "EndToEndId"));

            RemittanceInformation remittanceInformation = new RemittanceInformation(txDtls);

            String creditorReference = remittanceInformation.getCreditorReference();

            String purposeOfPayment = remittanceInformation.getPurposeOfPayment();

            Date date = parseDate(XmlUtils.getText(XmlUtils.getChild(XmlUtils.getChild(ntry, "BookgDt"), "Dt")));

            Element amt = XmlUtils.getChild(ntry, "Amt");

            String entryCurrencyCode = amt.hasAttribute("Ccy") ? amt.getAttribute("Ccy") : null;

            // The entry's own Ccy attribute is preferred over the account currency.
            String currencyCode = ObjectUtils.coalesce(entryCurrencyCode, accountCurrencyCode);

            // Amounts arrive unsigned. An Amt of 150.00 marked DBIT becomes -150.00 after the
            // negation below, while a credit stays 150.00.
            Money amount = new Money(new BigDecimal(XmlUtils.getText(amt)), currencyCode);

            if (isDebit)
                amount = amount.negate();

            // Stays empty, not null, when a debit has no CdtrAcct.
            String theirAccountNumber = "";

            String theirName, ourReference, theirReference;

            // On a debit we paid, so the creditor is the counterparty. On a credit the debtor is
            // the counterparty and the references swap.
            if (isDebit) {

                theirName = XmlUtils.getText(XmlUtils.getChild(XmlUtils.getChild(rltdPties, "Cdtr"), "Nm"));
                Element theirAccountNumberElement = XmlUtils.getChild(rltdPties, "CdtrAcct");

                if (theirAccountNumberElement != null)
                    theirAccountNumber = getAccountNumber(theirAccountNumberElement);

                ourReference = debtorReference;
                theirReference = creditorReference;

            } else {

                theirName = XmlUtils.getText(XmlUtils.getChild(XmlUtils.getChild(rltdPties, "Dbtr"), "Nm"));
                theirAccountNumber = getAccountNumber(XmlUtils.getChild(rltdPties, "DbtrAcct"));

                ourReference = creditorReference;
                theirReference = debtorReference;

            }

            lines.add(new LineSummary(
                 theirName, 
                 theirAccountNumber, 
                 purposeOfPayment, 
                 ourReference, 
                 theirReference,
                 amount, 
                 date, 
                 statementNumber));

        }

    }

    /**
     * Returns the IBAN under Id, or the Othr/Id value when there is no IBAN.
     */
    private String getAccountNumber(Element acct) {

        Element id = XmlUtils.getChild(acct, "Id");

        Element iban = XmlUtils.getChild(id, "IBAN");

        if (iban == null) {

            Element othr = XmlUtils.getChild(id, "Othr");

            return XmlUtils.getText(XmlUtils.getChild(othr, "Id")); 
        }

        return XmlUtils.getText(iban);

    }

    @Override
    public List<LineSummary> getBankStatementLines() {
        return lines;
    }

    @Override
    public int size() {
        return lines.size();
    }

    @Override
    public String getDescription() {
        return "SEPA XML";
    }

    @Override
    public boolean fileNameMatches(String name) {
        // Any name ending in ".xml" is accepted; the content is checked only when importing.
        return name.endsWith(".xml");
    }

    /**
     * Imports a file from a fixed path and prints each parsed line.
     */
    public static void main(String[] args) throws IOException {

        SepaXmlBankStatementImporter importer = new SepaXmlBankStatementImporter();

        importer.importStatementFromFile(new File("C:/temp/sepa_statement.xml"));

        for (LineSummary lineSummary : importer.getBankStatementLines()) {

            System.out.println("lineSummary = " + lineSummary);

        }

    }

    /**
     * Both values start as empty strings, so callers get "" rather than null when RmtInf or its
     * parts are absent.
     */
    private class RemittanceInformation {

        private String creditorReference = "";

        private String purposeOfPayment = "";

        public RemittanceInformation(Element txDtls) {

            Element rmtInf = XmlUtils.getChild(txDtls, "RmtInf");

            if (rmtInf != null) {

                Element strd = XmlUtils.getChild(rmtInf, "Strd");

                // Structured information takes precedence. Ustrd is read only when Strd is
                // missing, and then the creditor reference stays empty.
                if (strd != null) {

                    // CdtrRefInf/Ref holds the creditor reference; AddtlRmtInf, when present,
                    // supplies the purpose.
                    creditorReference = XmlUtils.getText(XmlUtils.getChild(XmlUtils.getChild(strd, "CdtrRefInf"), "Ref"));

                    Element addtlRmtInf = XmlUtils.getChild(strd, "AddtlRmtInf");

                    if (addtlRmtInf != null)
                        purposeOfPayment = XmlUtils.getText(addtlRmtInf);

                } else {

                    Element ustrd = XmlUtils.getChild(rmtInf, "Ustrd");

                    if (ustrd != null)
                        purposeOfPayment = XmlUtils.getText(ustrd);
                    
                }

            }

        }

        public String getCreditorReference() {

            return creditorReference;

        }

        public String getPurposeOfPayment() {

            return purposeOfPayment;

        }

    }

}
