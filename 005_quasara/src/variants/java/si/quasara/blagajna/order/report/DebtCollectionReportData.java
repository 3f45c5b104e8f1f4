/*
 * Turns a party's document summaries into report rows for a dunning letter or an admission of
 * debt. The constructor flattens each invoice summary into one invoice line followed by a line for
 * each of its payments dated inside the interval, then stores the sum of those payments on the
 * invoice line. getParameters chooses a title from the document type and the number, and adds the
 * party and the summary texts. getDataSource hands the lines to the Jasper report in list order
 * and answers fields by name.
 */
package si.quasara.blagajna.order.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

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

public class DebtCollectionReportData extends AbstractReportData {

    private Party party;
    private DocumentType documentType;
    /**
     * List order is report order: each invoice line comes directly before its payment lines.
     */
    private List<DebtCollectionPrintLine> printLines;
    /**
     * Chooses the dunning letter title: 1 gives the first letter, 2 the second, and any other
     * value the final letter.
     */
    private int number;

    public DebtCollectionReportData(Party party, List<PartyDocumentSummary> partyDocumentSummary,
                                    DocumentType documentType, int number, DateTimeInterval dateInterval) {
        super("/si/quasara/blagajna/order/report/DebtCollectionReport.jasper",
                I18n.i18n("DebtCollectionReportData.ReportTitle", "Dunning letter report"));

        this.party = party;
        // The assert runs only with assertions enabled. Without them any type is accepted, and
        // getParameters treats every type other than DUNNING_LETTER as an admission of debt.
        assert documentType == DocumentType.DUNNING_LETTER || documentType == DocumentType.ADMISSION_OF_DEBT :
                "Wrong type. DebtCollectionReportData can only be DocumentType.DUNNING_LETTER or DocumentType.ADMISSION_OF_DEBT";
        this.documentType = documentType;
        this.number = number;
        printLines = new ArrayList<>();

        for (PartyDocumentSummary documentSummary : partyDocumentSummary) {
            // Only INVOICE summaries produce lines; every other summary type contributes nothing,
            // including its payments.
            if (documentSummary.getDocumentType() != PartyDocumentSummaryType.INVOICE) {
                continue;
            }
            DocumentNumber documentNumber = documentSummary.getDocumentNumber();
            // Starts as null, so an invoice with no payments in the interval keeps a null paid
            // amount rather than zero.
            Money paidAmount = null;
            // The invoice line is added before its payments are scanned so that it precedes them
            // in the list. Its paid amount is set once the loop has summed them.
            DebtCollectionPrintLine printLine = new DebtCollectionPrintLine(documentNumber, documentSummary.getPaymentDueDate(),
                    documentSummary.getDebitAmount(), paidAmount, documentSummary.getDebt(), false);
            printLines.add(printLine);

            for (Payment payment : documentSummary.getOrder().getPayments()) {
                // Only payments with timestamps inside the interval count. For example, payments
                // of 30 and 20 inside it give a paid amount of 50 and two payment lines after the
                // invoice line.
                if (dateInterval.contains(payment.getTimestamp())) {
                    Money paymentAmount = payment.getMoneyPaidInOrderCurrency();
                    paidAmount = (paidAmount == null ? paymentAmount : paidAmount.add(paymentAmount));
                    // Payment lines put the payment timestamp in the date column and the payment
                    // in the amount column. They have no paid amount or debt and are flagged as
                    // payment lines.
                    printLines.add(new DebtCollectionPrintLine(documentNumber, payment.getTimestamp(),
                            paymentAmount, null, null, true));
                }
            }
            // Setting the value after the add still reaches the report, because the list holds
            // this same line object.
            printLine.setPaidAmount(paidAmount);
        }
    }

    @Override
    public Map<String, Object> getParameters() {
        Map<String, Object> parameters = new HashMap<>();
        String title;
        if (documentType == DocumentType.DUNNING_LETTER) {
            // For example, a number of 3 or 0 falls through to the final dunning letter title.
            if (number == 1) {
                title = I18n.i18n("DebtCollectionReportData.DunningLetterTitle", "Dunning letter");
            }
            else if (number == 2) {
                title = I18n.i18n("DebtCollectionReportData.2ndDunningLetterTitle", "2. Dunning letter");
            }
            else {
                title = I18n.i18n("DebtCollectionReportData.FinalDunningLetterTitle", "Final dunning letter");
            }
        }
        else {
            title = I18n.i18n("DebtCollectionReportData.AddmissionOfDebtTitle", "Admission of debt");
        }
        parameters.put("title", title);
        parameters.put("party", party);
        // Looked up with a null first argument and the document type. A null result makes all
        // three summary texts empty strings.
        DocumentSummaryText summaryText = OrganizationUnitSettings.getInstance().getA4DocumentSummaryText(
                null, documentType);
        parameters.put("leftSummaryText", summaryText == null ? "" : summaryText.getLeftText());
        parameters.put("centerSummaryText", summaryText == null ? "" : summaryText.getCenterText());
        parameters.put("rightSummaryText", summaryText == null ? "" : summaryText.getRightText());
        return parameters;
    }

    @Override
    public JRDataSource getDataSource() {
        // Each call builds a new source with its own iterator over printLines, so the report can
        // be filled again from the first line.
        return new JRDataSource() {

            // iterator over data values:
            private Iterator<DebtCollectionPrintLine> printLineIterator = printLines.iterator();

            // current row of data:
            private DebtCollectionPrintLine line;

            @Override
            public boolean next() throws JRException {
                if (!printLineIterator.hasNext()) {
                    return false;
                }
                line = printLineIterator.next();
                return true;
            }

            @Override
            public Object getFieldValue(JRField field) throws JRException {
                if ("documentNumber".equals(field.getName())) {
                    // Prints "*" when a line has no document number.
                    return line.getDocumentNumber() == null ? "*" : line.getDocumentNumber().toString();
                }
                if ("paymentOrDueDate".equals(field.getName())) {
                    return line.getPaymentOrDueDate();
                }
                if ("amount".equals(field.getName())) {
                    return line.getAmount();
                }
                if ("paidAmount".equals(field.getName())) {
                    return line.getPaidAmount();
                }
                if ("debt".equals(field.getName())) {
                    // Debt is shown with its sign flipped. Payment lines carry no debt, so they
                    // return null.
                    return line.getDebt() == null ? null : line.getDebt().negate();
                }
                if ("isPaymentLine".equals(field.getName())) {
                    return line.isPaymentLine();
                }

                // Any field name not handled above yields null.
                return null;
            }

        };
    }

    /**
     * One report row, either an invoice line (date is the payment due date) or a payment line
     * (date is the payment timestamp).
     */
    private static class DebtCollectionPrintLine {
        private DocumentNumber documentNumber;
        private Date paymentOrDueDate;
        private Money amount;
        private Money paidAmount;
        private Money debt;
        private boolean isPaymentLine;

        private DebtCollectionPrintLine(DocumentNumber documentNumber, Date paymentOrDueDate, Money amount,
                                        Money paidAmount, Money debt, boolean isPaymentLine) {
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
