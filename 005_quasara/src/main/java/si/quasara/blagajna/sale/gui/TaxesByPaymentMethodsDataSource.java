/*
 * Builds the rows of a Jasper report that splits tax by payment method over a sales interval. The
 * constructor takes the invoice payment lines loaded by the base class, and createIterator turns
 * them into one row per payment method and tax type. Each row holds the gross share paid by that
 * method in a TaxLine, which derives the tax base and tax amount. Each row also carries the
 * method's paid total from the Z report payments data, and getFieldValue answers the report's
 * field names from the current row.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.sale.report.ZData;
import si.quasara.blagajna.sale.report.ZMasterData;
import si.quasara.blagajna.sale.report.ZPaymentsData;
import si.quasara.common.Pair;

public class TaxesByPaymentMethodsDataSource extends AbstractTaxesByPaymentMethodsDataSource<TaxesByPaymentMethodsDataSource.TaxByPaymentMethodLine> {

    private ZMasterData zMasterData;

    /**
     * zMasterData must be assigned before the iterator is built, because createIterator reads its
     * payments data to fill in the per-method totals.
     */
    public TaxesByPaymentMethodsDataSource(Session session, SalesInterval salesInterval, ZMasterData zMasterData) {
        super(session, salesInterval);
        this.zMasterData = zMasterData;
        this.iterator = createIterator(getInvoicePaymentLines());
    }

    @Override
    protected Iterator<TaxByPaymentMethodLine> createIterator(List<InvoicePaymentLine> invoicePaymentLines) {
        // Maps each payment method name to its paid amount from the Z payments data; when there is
        // no payments data the map stays empty and every row's total is null.
        Map<String, Money> paymentMethodTotals = new HashMap<String, Money>();
        if (zMasterData.getPaymentsData() != null)
            for (ZPaymentsData.PaymentLine line : zMasterData.getPaymentsData().getLines())
                paymentMethodTotals.put(line.getPaymentMethodName(), line.getPaidAmount());

        // Rows are keyed by payment method and tax type, so invoice lines that share both are
        // summed into one row.
        Map<Pair<String, TaxType>, TaxByPaymentMethodLine> linesMap = new HashMap<Pair<String, TaxType>, TaxByPaymentMethodLine>();
        for (InvoicePaymentLine paymentLine : invoicePaymentLines) {
            Long taxTypeId = paymentLine.getTaxTypeId();
            // Lines with no tax type are grouped under ZData.NULL_TAX_TYPE instead of being loaded
            // from the session.
            TaxType taxType = taxTypeId == null ? ZData.NULL_TAX_TYPE : (TaxType) getSession().load(TaxType.class, taxTypeId);
            Pair<String, TaxType> key = new Pair<String, TaxType>(paymentLine.getPaymentMethod(), taxType);
            TaxByPaymentMethodLine taxByPaymentMethodLine = linesMap.get(key);

            // Lines with a zero paid amount are dropped, which also keeps the ratio below from
            // dividing by zero.
            if (!paymentLine.getPaidAmount().isZero()) {
                // The ratio scales the gross total down to the part paid by this method. For
                // example, with a paid total of 100 and a paid amount of 25, the ratio is 4, so a
                // gross of 40 gives 10. The ratio is kept to six decimal places, rounded half even.
                BigDecimal ratio = paymentLine.getPaidTotalAmount().getAmount().divide(paymentLine.getPaidAmount().getAmount(), 6, BigDecimal.ROUND_HALF_EVEN);
                Money paymentAmount = paymentLine.getGrossTotal().divide(ratio);
                // The row fetched before this check is added to when one exists; otherwise a new
                // row starts with this share as its gross.
                if (linesMap.containsKey(key))
                    taxByPaymentMethodLine.add(paymentAmount);
                else
                    linesMap.put(key, new TaxByPaymentMethodLine(paymentLine.getPaymentMethod(), paymentMethodTotals.get(key.getFirst()), taxType, paymentAmount));
            }
        }

        // Rows are sorted by payment method name only, so rows of one method with different tax
        // types keep the map's unspecified order.
        List<TaxByPaymentMethodLine> lines = new ArrayList<TaxByPaymentMethodLine>(linesMap.values());
        Collections.sort(lines, new Comparator<TaxByPaymentMethodLine>() {
            public int compare(TaxByPaymentMethodLine o1, TaxByPaymentMethodLine o2) {
                return o1.getPaymentMethodName().compareTo(o2.getPaymentMethodName());
            }
        });

        return lines.iterator();
    }

    /**
     * Maps report field names to the current row. Tax base and tax amount are rounded here, while
     * the total and the percentage are returned as stored, and any other name yields null.
     */
    public Object getFieldValue(JRField field) throws JRException {
        if ("paymentMethodName".equals(field.getName()))
            return row.getPaymentMethodName();
        if ("total".equals(field.getName()))
            return row.getPaymentMethodTotal();
        if ("taxPercentage".equals(field.getName()))
            return row.getTaxPercentage();
        if ("taxBase".equals(field.getName()))
            return row.getTaxBase().round();
        if ("taxAmount".equals(field.getName()))
            return row.getTaxAmount().round();
        return null;
    }

    /**
     * Names the invoice timestamp property as the date field for this data source.
     */
    @Override
    protected String getInvoiceDateField() {
        return "i.documentTimestamp";
    }

    /**
     * One report row: the method's overall paid total plus a TaxLine that accumulates gross
     * amounts and derives the net base and tax from them on read.
     */
    protected static class TaxByPaymentMethodLine {
        private String paymentMethodName;
        private Money paymentTotalAmount;
        private TaxLine taxLine;

        protected TaxByPaymentMethodLine(String paymentMethodName, Money paymentTotalAmount, TaxType taxType, Money grossTotal) {
            this.paymentMethodName = paymentMethodName;
            this.paymentTotalAmount = paymentTotalAmount;
            this.taxLine = new TaxLine(taxType, grossTotal);
        }

        private String getPaymentMethodName() {
            return paymentMethodName;
        }

        private Money getPaymentMethodTotal() {
            return paymentTotalAmount;
        }

        private BigDecimal getTaxPercentage() {
            return taxLine.getPercentage();
        }

        private Money getTaxAmount() {
            return taxLine.getTaxTotal();
        }

        private Money getTaxBase() {
            return taxLine.getNetTotal();
        }

        private void add(Money grossAmount) {
            taxLine.add(grossAmount);
        }
    }

}
