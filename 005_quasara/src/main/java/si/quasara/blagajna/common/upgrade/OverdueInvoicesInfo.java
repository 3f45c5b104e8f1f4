/*
 * Holds the overdue invoices listed in the OverdueInvoices element of an upgrade response. The
 * constructor reads each child's debt, number, reference and payment due date attributes, and
 * keeps only invoices whose debt exceeds one. getTotalDebt sums the kept debts, and each
 * OverdueInvoiceInfo renders itself as a labelled line for display.
 */
package si.quasara.blagajna.common.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.common.i18n.Localized;

public class OverdueInvoicesInfo {

    private List<OverdueInvoiceInfo> overdueInvoices = new ArrayList<OverdueInvoiceInfo>();

    public OverdueInvoicesInfo(Element partElement) {

        List<Element> invoicesElements = partElement.elements();
        for (Element invoiceElement : invoicesElements) {
            assert "invoice".equals(invoiceElement.getQualifiedName()) :"Only invoice elements are allowed at this point of upgrade XML";

            Money debt = new Money(invoiceElement.attribute("debt").getValue());
            // The comparison is strictly greater than one: a debt of 1.00 compares equal to
            // BigDecimal.ONE and is dropped, while 1.01 is kept. The number is parsed by
            // DocumentNumber; the due date stays an unparsed string.
            if (debt.getAmount().compareTo(BigDecimal.ONE) > 0) {
                overdueInvoices.add(new OverdueInvoiceInfo(
                    debt,
                    DocumentNumber.parse(invoiceElement.attribute("number").getValue()),
                    invoiceElement.attribute("reference").getValue(),
                    invoiceElement.attribute("paymentduedate").getValue()
                ));
            }
        }
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<OverdueInvoiceInfo> getOverdueInvoices() {
        return overdueInvoices;
    }

    public Money getTotalDebt() {
        // The sum starts at zero, so an empty list yields a zero total; add returns the new sum,
        // which is reassigned on each pass.
        Money totalDebt = new Money(new BigDecimal(0));
        for (OverdueInvoiceInfo invoice : overdueInvoices) {
            totalDebt = totalDebt.add(invoice.getDebtAmount());
        }
        return totalDebt;
    }

    /**
     * An inner class with a private constructor, so instances are created only by the enclosing
     * parser.
     */
    public class OverdueInvoiceInfo implements Localized {

        private Money debtAmount;
        private DocumentNumber invoiceNumber;
        private String paymentDueDate;
        private String reference;

        private OverdueInvoiceInfo(Money debtAmount, DocumentNumber invoiceNumber, String reference, String paymentDueDate) {
            this.debtAmount = debtAmount;
            this.invoiceNumber = invoiceNumber;
            this.reference = reference;
            this.paymentDueDate = paymentDueDate;
        }

        public Money getDebtAmount() {
            return debtAmount;
        }

        public DocumentNumber getInvoiceNumber() {
            return invoiceNumber;
        }

        public String getPaymentDueDate() {
            return paymentDueDate;
        }

        public String getReference() {
            return reference;
        }

        /**
         * Joins four translated labels with their values, separated by commas, in the order
         * number, reference, due date, amount.
         */
        public String toLocalizedString() {
            return
                I18n.i18n("OverdueInvoicesInfo.InvoiceLabel", "Invoice number")  + ": " + invoiceNumber + ", " +
                I18n.i18n("OverdueInvoicesInfo.Reference", "Reference")  + ": " + reference + ", " +
                I18n.i18n("OverdueInvoicesInfo.PaymentDueDate", "Payment due date")  + ": " + paymentDueDate + ", " +
                I18n.i18n("OverdueInvoicesInfo.DebtAmount", "Amount")  + ": " + debtAmount;

        }

    }
}
