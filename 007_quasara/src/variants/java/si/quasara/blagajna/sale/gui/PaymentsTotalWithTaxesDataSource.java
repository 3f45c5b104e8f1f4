/*
 * Builds report rows that total payments per payment method and split each total into high-rate
 * and low-rate tax base and tax amount. The constructor and moveFirst both read the invoice
 * payment lines and pass them to createIterator, which accumulates them into the shared
 * groupedPayments map and returns a sorted iterator over its rows. Because that map persists
 * between calls, it must be cleared before each rebuild.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRRewindableDataSource;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.report.ZData;
import si.quasara.common.data.DateTimeInterval;

public class PaymentsTotalWithTaxesDataSource extends AbstractTaxesByPaymentMethodsDataSource<PaymentsTotalWithTaxesDataSource.PaymentTaxesRow>
        implements JRRewindableDataSource {

    private ReportDateType invoiceDateType;

    /**
     * Keyed by payment method name, so every line with the same method adds into one row.
     */
    private Map<String, PaymentTaxesRow> groupedPayments = new HashMap<>();

    public PaymentsTotalWithTaxesDataSource(Session session, List<DateTimeInterval> dateTimeIntervals,
                                            Set<Party> organizationUnits, ReportDateType invoiceDateType) {
        super(session, dateTimeIntervals, organizationUnits);

        this.invoiceDateType = invoiceDateType;
        iterator = createIterator(getInvoicePaymentLines());
    }

    @Override
    protected Iterator<PaymentTaxesRow> createIterator(List<InvoicePaymentLine> invoicePaymentLines) {
        for (InvoicePaymentLine paymentLine : invoicePaymentLines) {
            Long taxTypeId = paymentLine.getTaxTypeId();
            TaxType taxType = taxTypeId == null ? ZData.NULL_TAX_TYPE : (TaxType) getSession().load(TaxType.class, taxTypeId);

            // Lines with a zero paid amount or zero gross total are dropped, which also keeps the
            // gross-total division below from dividing by zero.
            if (paymentLine.getPaidAmount().isZero() || paymentLine.getGrossTotal().isZero()) {
                continue;
            }

            String paymentMethodName = paymentLine.getPaymentMethod();
            // Scales the paid amount by gross total over paid total: paid 30, paid total 50, gross
            // 100 gives ratio 0.5 and payment 60.
            BigDecimal ratio = paymentLine.getPaidTotalAmount().getAmount()
                    .divide(paymentLine.getGrossTotal().getAmount(), MathContext.DECIMAL128);

            Money payment = ratio.compareTo(BigDecimal.ZERO) == 0
                    ? paymentLine.getPaidAmount()
                    : paymentLine.getPaidAmount().divide(ratio);

            // When the paid total differs from the invoice gross total, the payment is rescaled by
            // their ratio; continuing the example with invoice gross 200, 60 × 0.25 gives 15.
            if (paymentLine.getPaidTotalAmount().getAmount().compareTo(paymentLine.getInvoiceGrossTotal().getAmount()) != 0) {
                payment = payment.multiply(paymentLine.getPaidTotalAmount().getAmount()
                        .divide(paymentLine.getInvoiceGrossTotal().getAmount(), MathContext.DECIMAL128));
            }

            if (groupedPayments.containsKey(paymentMethodName)) {
                groupedPayments.get(paymentMethodName).addPayment(payment, taxType);
            } else {
                PaymentTaxesRow paymentTaxesRow = new PaymentTaxesRow(paymentMethodName, payment, taxType);
                groupedPayments.put(paymentMethodName, paymentTaxesRow);
            }
        }

        List<PaymentTaxesRow> rows = new ArrayList<>(groupedPayments.values());
        // Ordering comes from the rows' own compareTo, not from the map's iteration order.
        Collections.sort(rows);
        return rows.iterator();
    }

    @Override
    public void moveFirst() throws JRException {
        // Without clearing, a rewind would add every line a second time to the existing rows and
        // double all totals.
        groupedPayments.clear();
        iterator = createIterator(getInvoicePaymentLines());
    }

    @Override
    protected String getInvoiceDateField() {
        // Only ISSUED_DATE selects the document timestamp; any other value, including null,
        // selects the VAT timestamp.
        return invoiceDateType == ReportDateType.ISSUED_DATE ? "i.documentTimestamp" : "i.vatTimestamp";
    }

    protected class PaymentTaxesRow extends AbstractPaymentRow {

        private Money paymentAmount = Money.ZERO;
        private Money hiTaxBase = Money.ZERO;
        private Money hiTaxAmount = Money.ZERO;
        private Money loTaxBase = Money.ZERO;
        private Money loTaxAmount = Money.ZERO;

        public PaymentTaxesRow(String paymentMethodName, Money paymentAmount, TaxType taxType) {
            super(paymentMethodName);
            addPayment(paymentAmount, taxType);
        }

        /**
         * Sums are kept unrounded and rounded only in the getters, so rounding errors do not build
         * up across lines. A null tax type adds to the payment total only.
         */
        public void addPayment(Money payment, TaxType taxType) {
            this.paymentAmount = this.paymentAmount.add(payment);
            if (taxType == null) {
                return;
            }

            // Treats the payment as tax-inclusive: 122 at a math value of 0.22 gives base 100 and
            // tax 22.
            Money taxBase = payment.divide(BigDecimal.ONE.add(taxType.getMathValue()));
            Money taxAmount = payment.subtract(taxBase);

            // Every tax type that is not high-rate falls into the low-rate sums.
            if (taxType.isSloHiVat()) {
                this.hiTaxBase = this.hiTaxBase.add(taxBase);
                this.hiTaxAmount = this.hiTaxAmount.add(taxAmount);
            } else {
                this.loTaxBase = this.loTaxBase.add(taxBase);
                this.loTaxAmount = this.loTaxAmount.add(taxAmount);
            }
        }

        public Money getHiTaxBase() {
            return hiTaxBase.round();
        }

        public Money getHiTaxAmount() {
            return hiTaxAmount.round();
        }

        public Money getLoTaxBase() {
            return loTaxBase.round();
        }

        public Money getLoTaxAmount() {
            return loTaxAmount.round();
        }

        public Money getMoneyAmount() {
            return paymentAmount.round();
        }
    }

}
