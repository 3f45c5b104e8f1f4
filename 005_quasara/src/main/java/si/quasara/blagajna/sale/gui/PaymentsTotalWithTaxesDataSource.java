/*
 * Builds a rewindable JasperReports data source with one row per payment method, totalling
 * payments and splitting them into tax base and tax amount for high and low VAT. The constructor
 * and moveFirst both fetch invoice payment lines from the base class and pass them to
 * createIterator. createIterator folds those lines into groupedPayments and returns an iterator
 * over its rows. getInvoiceDateField picks the invoice timestamp column by the chosen date type.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.math.MathContext;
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

public class PaymentsTotalWithTaxesDataSource
        extends AbstractTaxesByPaymentMethodsDataSource<PaymentsTotalWithTaxesDataSource.PaymentTaxesRow>
        implements JRRewindableDataSource {

    /**
     * Accumulator keyed by payment method name. It is a HashMap, so rows come out in no fixed
     * order.
     */
    private Map<String, PaymentTaxesRow> groupedPayments;
    private ReportDateType invoiceDateType;

    public PaymentsTotalWithTaxesDataSource(Session session, List<DateTimeInterval> dateIntervals,
                                            Set<Party> organizationUnits, ReportDateType invoiceDateType) {
        super(session, dateIntervals, organizationUnits);
        // Must exist before createIterator runs below, because that method writes into it.
        groupedPayments = new HashMap<>();
        this.invoiceDateType = invoiceDateType;
        iterator = createIterator(getInvoicePaymentLines());
    }

    @Override
    protected Iterator<PaymentTaxesRow> createIterator(final List<InvoicePaymentLine> invoicePaymentLines) {
        for (InvoicePaymentLine paymentLine : invoicePaymentLines) {
            Long taxTypeId = paymentLine.getTaxTypeId();
            // A line without a tax type id is mapped to ZData.NULL_TAX_TYPE, so addPayment never
            // receives a null tax type from this loop.
            TaxType taxType = taxTypeId == null
                    ? ZData.NULL_TAX_TYPE
                    : (TaxType) getSession().load(TaxType.class, taxTypeId);
            // Skipping zero gross totals also keeps the ratio below from dividing by zero.
            if (paymentLine.getPaidAmount().isZero() || paymentLine.getGrossTotal().isZero()) {
                continue; //ignore lines with zero amounts
            }
            String paymentMethodName = paymentLine.getPaymentMethod();
            // The ratio is computed to 34 significant digits (DECIMAL128), independent of the
            // paid total's scale.
            BigDecimal paidInInvoicePercent = paymentLine.getPaidTotalAmount().getAmount()
                    .divide(paymentLine.getGrossTotal().getAmount(), MathContext.DECIMAL128);
            // The paid amount is divided by the share of the gross total that was paid. With a
            // paid total of 50 against a gross of 100 the ratio is 0.5, so a paid amount of 20
            // counts as 40.
            Money payment = paymentLine.getPaidAmount().divide(paidInInvoicePercent);
            // The first line of a payment method opens its row, and later lines add into that row.
            if (groupedPayments.containsKey(paymentMethodName)) {
                groupedPayments.get(paymentMethodName).addPayment(payment, taxType);
            } else {
                PaymentTaxesRow paymentTaxesRow = new PaymentTaxesRow(paymentMethodName, payment, taxType);
                groupedPayments.put(paymentMethodName, paymentTaxesRow);
            }
        }
        return groupedPayments.values().iterator();
    }

    @Override
    public void moveFirst() throws JRException {
        // Clearing first is needed because createIterator adds into existing rows. Without it, a
        // rewind would double every total.
        groupedPayments.clear();
        iterator = createIterator(getInvoicePaymentLines());
    }

    @Override
    protected String getInvoiceDateField() {
        // Any value other than ISSUED_DATE, null included, selects the VAT timestamp.
        return invoiceDateType == ReportDateType.ISSUED_DATE ? "i.documentTimestamp" : "i.vatTimestamp";
    }

    protected class PaymentTaxesRow {

        private String paymentMethodName;
        private Money paymentAmount = Money.ZERO;
        private Money hiTaxBase = Money.ZERO;
        private Money hiTaxAmount = Money.ZERO;
        private Money loTaxBase = Money.ZERO;
        private Money loTaxAmount = Money.ZERO;

        public PaymentTaxesRow(String paymentMethodName, Money paymentAmount, TaxType taxType) {
            this.paymentMethodName = paymentMethodName;
            addPayment(paymentAmount, taxType);
        }

        public void addPayment(Money payment, TaxType taxType) {
            paymentAmount = paymentAmount.add(payment);
            // The payment still counts toward the total even when no tax split is made.
            if (taxType == null) {
                return;
            }
            // Splits a tax-inclusive payment. With a rate of 0.22, a payment of 122 gives a base
            // of 100 and a tax of 22.
            Money thisTaxBase = payment.divide(BigDecimal.ONE.add(taxType.getMathValue()));
            Money thisTaxAmount = payment.subtract(thisTaxBase);
            if (taxType.isSloHiVat()) {
                hiTaxBase = hiTaxBase.add(thisTaxBase);
                hiTaxAmount = hiTaxAmount.add(thisTaxAmount);
            } else {
                loTaxBase = loTaxBase.add(thisTaxBase);
                loTaxAmount = loTaxAmount.add(thisTaxAmount);
            }
        }

        /**
         * Getters round only on read, so the sums keep full precision while lines are being added.
         */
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

        public String getPaymentMethodName() {
            return paymentMethodName;
        }

        public Money getMoneyAmount() {
            return paymentAmount.round();
        }
    }
}
