/*
 * Feeds a JasperReports template with a dunning letter or an admission of debt for one party. The
 * constructor builds a flat list of print lines. Each invoice summary gives one invoice line,
 * followed by one line for each of its payments whose timestamp falls in the given interval.
 * getParameters supplies the header, footer, logo, signature, title and summary texts according to
 * the visibility flags. getDataSource walks the print lines in list order, one report row each.
 */
package si.quasara.blagajna.order.report;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.DocumentSummaryText;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartyDocumentSummary;
import si.quasara.blagajna.party.data.common.PartyDocumentSummaryType;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.data.DateTimeInterval;

public class DebtCollectionReportData extends AbstractReportData
{
    private Party party;
    private DocumentType documentType;
    private List<DebtCollectionPrintLine> printLines; 
    /**
     * This is the reminder count for dunning letters: 1 selects the first title, 2 the second, and
     * any other value the final one; it is ignored for an admission of debt.
     */
    private int number;
    /**
     * The three visibility flags default to false and are read only in getParameters, so they must
     * be set before the report asks for its parameters.
     */
    private boolean showHeaderAndFooter;
    private boolean showLogo;
    private boolean showSignature;

    public void setHeaderAndFooterVisible(boolean visible) {
        showHeaderAndFooter = visible;
    }

    public void setLogoVisible(boolean visible) {
        showLogo = visible;
    }

    public void setSignatureVisible(boolean visible) {
        showSignature = visible;
    }

    public DebtCollectionReportData(Party party, List<PartyDocumentSummary> partyDocumentSummary, DocumentType documentType, int number, DateTimeInterval dateInterval) {
        super("/si/quasara/blagajna/order/report/DebtCollectionReport.jasper", I18n.i18n("DebtCollectionReportData.ReportTitle", "Dunning letter report"));
        this.party = party;
        // The check runs only with assertions enabled; otherwise any type passes, and
        // getParameters picks the admission-of-debt title for any type other than DUNNING_LETTER.
        assert documentType == DocumentType.DUNNING_LETTER
                || documentType == DocumentType.ADMISSION_OF_DEBT : "Wrong type. DebtCollectionReportData can only be DocumentType.DUNNING_LETTER or DocumentType.ADMISSION_OF_DEBT";
        this.documentType = documentType;
        this.number = number;
        // kalkuliraj datume plačila
        printLines = new ArrayList<>();
        for (PartyDocumentSummary documentSummary : partyDocumentSummary) {
            // Only invoice summaries produce rows; every other summary type is left out of the
            // report.
            if(documentSummary.getDocumentType() != PartyDocumentSummaryType.INVOICE) continue; 
            DocumentNumber documentNumber = documentSummary.getDocumentNumber();
            // This stays null until a payment inside the interval is found, so an invoice with no
            // such payment prints an empty paid amount rather than zero.
            Money paidAmount = null;
            DebtCollectionPrintLine printLine = new DebtCollectionPrintLine(
                    documentNumber, 
                    documentSummary.getPaymentDueDate(), 
                    documentSummary.getDebitAmount(),
                    paidAmount,
                    documentSummary.getDebt(),
                    false);
            // The invoice line is added before its payments so that they follow it in the data
            // source; its paid amount is filled in after the loop.
            printLines.add(printLine);
            for (Payment payment : documentSummary.getOrder().getPayments()) {
                // Payments outside the interval are neither listed nor summed: payments of 30 and
                // 20 inside it and 10 before it give two payment lines and a paid amount of 50.
                if(dateInterval.contains(payment.getTimestamp())) {
                    Money paymentAmount = payment.getMoneyPaidInOrderCurrency();
                    paidAmount = paidAmount == null ? paymentAmount : paidAmount.add(paymentAmount);
                    // A payment line carries the payment date and amount with no paid amount or
                    // debt, and it is flagged so the template can tell it apart from an invoice
                    // line.
                    printLines.add(new DebtCollectionPrintLine(
                        documentNumber, 
                        payment.getTimestamp(), 
                            paymentAmount,
                            null,
                            null,
                            true));
                }
            }
            // The line object is already in the list, so setting the paid amount here updates the
            // listed row.
            printLine.setPaidAmount(paidAmount);
        }
    }

    @Override
    public Map<String, Object> getParameters() {
        Map<String, Object> parameters = new HashMap<>();
        if(showHeaderAndFooter){
            parameters.put("header", OrganizationUnitSettings.getInstance().getA4ReceiptHeader());
            parameters.put("footer", OrganizationUnitSettings.getInstance().getA4ReceiptFooter());
        }
        // The logo needs both the flag and a configured file; a missing file aborts with an
        // unchecked exception, and the alignment is passed by its enum name.
        if(showLogo && OrganizationUnitSettings.getInstance().getA4LogoFile() != null) {
            try {
                parameters.put("LogoInputStream", new FileInputStream(OrganizationUnitSettings.getInstance().getA4LogoFile()));
            } catch (FileNotFoundException e) {
                throw new RuntimeException("Could not get logo blob's binary stream", e);
            }
            parameters.put("horizontalLogoAlignment", OrganizationUnitSettings.getInstance().getA4LogoHorizontalAlignment().name());
        }
        try {
            if(showSignature){
                String signaturePath = Configuration.getProperty("signaturePath", "");
                // An empty signaturePath property gives a null image; a path to a missing file
                // only prints a stack trace, leaving the parameter unset while the rest are still
                // filled.
                if(signaturePath.isEmpty()){
                    parameters.put("showSignatureImage", null);
                }else{
                    File file = new File(signaturePath);
                    InputStream logo = new FileInputStream(file);
                    parameters.put("showSignatureImage", logo);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }


        String title;
        if(documentType == DocumentType.DUNNING_LETTER) {
            if(number == 1) title = I18n.i18n("DebtCollectionReportData.DunningLetterTitle", "Dunning letter");
            else if(number == 2) title = I18n.i18n("DebtCollectionReportData.2ndDunningLetterTitle", "2. Dunning letter");
            else title = I18n.i18n("DebtCollectionReportData.FinalDunningLetterTitle", "Final dunning letter");
        } else {
            title = I18n.i18n("DebtCollectionReportData.AddmissionOfDebtTitle", "Admission of debt");
        }
        parameters.put("title", title);
        parameters.put("party", party);
        // set values from summary text or empty string
        DocumentSummaryText summaryText = OrganizationUnitSettings.getInstance().getA4DocumentSummaryText(null, documentType);
        // When no summary text is configured for this document type, each of the three text
        // parameters is an empty string.
        parameters.put("leftSummaryText", summaryText == null ? "" : summaryText.getLeftText());
        parameters.put("centerSummaryText", summaryText == null ? "" : summaryText.getCenterText());
        parameters.put("rightSummaryText", summaryText == null ? "" : summaryText.getRightText());
        return parameters;
    }

    @Override
    public JRDataSource getDataSource() {
        return new JRDataSource() {
            // Each call creates a fresh iterator, so every data source returned starts again from
            // the first print line.
            private Iterator<DebtCollectionPrintLine> printLineIterator = printLines.iterator();
            private DebtCollectionPrintLine line;

            @Override
            public boolean next() throws JRException {
                if(!printLineIterator.hasNext()) return false;
                line = printLineIterator.next();
                return true;
            }

            @Override
            public Object getFieldValue(JRField jrField) throws JRException {
                // A null document number prints as "*", and unknown field names yield null.
                if("documentNumber".equals(jrField.getName())) return line.getDocumentNumber() == null ? "*" : line.getDocumentNumber().toString();
                if("paymentOrDueDate".equals(jrField.getName())) return line.getPaymentOrDueDate();
                if("amount".equals(jrField.getName())) return line.getAmount();
                if("paidAmount".equals(jrField.getName())) return line.getPaidAmount();
                // Debt is negated for printing, and it stays null on payment lines.
                if("debt".equals(jrField.getName())) return  line.getDebt() == null ? null : line.getDebt().negate();
                if("isPaymentLine".equals(jrField.getName())) return line.isPaymentLine();
                return null;
            }
        };
    }

    /**
     * This is one report row: either an invoice with its due date, debit amount, paid sum and
     * debt, or a payment with its date and amount.
     */
    private static class DebtCollectionPrintLine {
        private DocumentNumber documentNumber;
        private Date paymentOrDueDate;
        private Money amount;
        private Money paidAmount;
        private Money debt;
        private boolean isPaymentLine;

        private DebtCollectionPrintLine(DocumentNumber documentNumber, Date paymentOrDueDate, Money amount, Money paidAmount, Money debt, boolean isPaymentLine) {
            this.documentNumber = documentNumber;
            this.paymentOrDueDate = paymentOrDueDate;
            this.amount = amount;
            this.paidAmount = paidAmount;
            this.debt = debt;
            this.isPaymentLine = isPaymentLine;
        }

        public DocumentNumber getDocumentNumber() {
            return documentNumber;
        }

        public Date getPaymentOrDueDate() {
            return paymentOrDueDate;
        }

        public Money getAmount() {
            return amount;
        }

        public Money getPaidAmount() {
            return paidAmount;
        }

        public Money getDebt() {
            return debt;
        }

        public boolean isPaymentLine() {
            return isPaymentLine;
        }

        public void setPaidAmount(Money paidAmount) {
            this.paidAmount = paidAmount;
        }
    }
}
