package si.quasara.blagajna.sale.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.gui.selectors.JDateIntervalAndOrgUnitField;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.data.DateTimeInterval;

public class SalesJournalFilterForm extends JFilter<SalesJournalRow>
{
    private JPanel mainPanel;
    private JDateIntervalAndOrgUnitField dateIntervalAndOrgUnitField;
    private JPanel filterButtonsPanel;

    public SalesJournalFilterForm()
    {
        super(5_000);
        $$$setupUI$$$();
        add(mainPanel);
        initFilter(filterButtonsPanel);
    }

    @Override
    protected Collection<? extends SalesJournalRow> getList(Session session, Integer maxResults)
    {
        DateTimeInterval dateInterval = dateIntervalAndOrgUnitField.getDateInterval();

        List<SalesJournalRow> list = new ArrayList<>();
        list.addAll(collectOrderLines(session, dateInterval));
        list.addAll(collectInvoices(session, dateInterval));
        list.addAll(collectDispatchDocuments(session, dateInterval));

        Collections.sort(list);

        return list;
    }

    private Collection<SalesJournalRow> collectDispatchDocuments(Session session,
                                                                 DateTimeInterval dateInterval)
    {
        Query dispatchDocumentsQuery = session.createQuery("SELECT dd.documentTimestamp, \n" +
                                                           "(SELECT so.number FROM SalesOrder so WHERE so = o), \n" +
                                                           "dd.number, sa \n" +
                                                           "FROM DispatchDocument dd \n" +
                                                           "JOIN dd.dispatchEvent de \n" +
                                                           "JOIN de.order o \n" +
                                                           "JOIN o.salesAgent sa \n" +
                DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateInterval, "dd.documentTimestamp"));

        if (dateInterval != null)
        {
            DateTimeInterval.Hql.setQueryParameters(dispatchDocumentsQuery, dateInterval);
        }

        Iterator itt = dispatchDocumentsQuery.iterate();
        List<SalesJournalRow> results = new ArrayList<>();
        while (itt.hasNext())
        {
            Object[] row = (Object[])itt.next();
            results.add(new SalesJournalRow((Date)row[0], (DocumentNumber)row[1], (DocumentNumber)row[2], (PartySummary)row[3], DocumentType.DISPATCH_DOCUMENT));
        }

        return results;
    }

    private Collection<SalesJournalRow> collectOrderLines(Session session, DateTimeInterval dateInterval)
    {
        Query orderLinesQuery = session.createQuery("SELECT new si.quasara.blagajna.sale.gui.SalesJournalRow(" +
                                                            "so.salesOrderType, \n" +
                                                            "ol.createdTimestamp, \n" +
                                                            "so.number, \n" +
                                                            "pt.name, \n" +
                                                            OrderLine.Hql.grossUnitPrice("ol") + ", \n" +
                                                            "ol.quantity, \n" +
                                                            Order.Hql.grossTotalWithBothDiscounts("so", "ol") + ", \n" +
                                                            "ol.taxOnLine.percentage, \n" +
                                                            Order.Hql.netTotalWithBothDiscounts("so", "ol") + ", \n" +
                                                            Order.Hql.taxTotal("so", "ol") +
                                                            ") \n" +
                                                            "FROM SalesOrder so \n" +
                                                            "JOIN so.orderLines ol \n" +
                                                            "JOIN ol.productType pt \n" +
                                                           DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateInterval, "ol.createdTimestamp") +
                                                            "GROUP BY so.salesOrderType, so.number, pt.name, " +
                                                                     "ol.grossUnitPrice, ol.quantity, ol.taxOnLine.taxType.id, " +
                                                                     " ol.taxOnLine.percentage, ol.discount, ol.createdTimestamp ");

        if (dateInterval != null)
        {
            DateTimeInterval.Hql.setQueryParameters(orderLinesQuery, dateInterval);
        }

        return orderLinesQuery.list();
    }

    private Collection<SalesJournalRow> collectInvoices(Session session, DateTimeInterval dateInterval)
    {
        Map<Long, SalesJournalInvoiceSummary> invoiceSummariesMap = new HashMap<>();

        Query invoicesQuery = session.createQuery("SELECT new si.quasara.blagajna.sale.gui.SalesJournalInvoiceSummary (i.documentTimestamp, \n" +
                                                     "(SELECT so.number FROM SalesOrder so WHERE so = o), \n" +
                                                     "i.number, i.id, sa, cie.timestamp) \n" +
                                                  "FROM Invoice i \n" +
                                                  "LEFT JOIN i.cancelInvoiceEvents cie \n" +
                                                  "JOIN i.order o \n" +
                                                  "JOIN o.salesAgent sa \n" +
                                                  DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateInterval, "i.documentTimestamp"));

        if(dateInterval != null)
        {
            DateTimeInterval.Hql.setQueryParameters(invoicesQuery, dateInterval);
        }

        for (Object row : invoicesQuery.list())
        {
            SalesJournalInvoiceSummary salesJournalInvoiceRow = (SalesJournalInvoiceSummary)row;
            invoiceSummariesMap.put(salesJournalInvoiceRow.getInvoiceId(), salesJournalInvoiceRow);
        }

        Query paymentsQuery = session.createQuery("SELECT i.id, ap.paymentMethod, ap.moneyPaidInOrderCurrency \n" +
                                                   "FROM AcceptedPayment ap \n" +
                                                   "JOIN ap.invoice i");
        Iterator iterator = paymentsQuery.iterate();
        while(iterator.hasNext())
        {
            Object[] row = (Object[]) iterator.next();
            Long invoiceId = (Long) row[0];
            PaymentMethod paymentMethod = (PaymentMethod) row[1];
            Money moneyPaidInOrderCurrency = (Money) row[2];

            SalesJournalInvoiceSummary salesJournalInvoiceSummary = invoiceSummariesMap.get(invoiceId);
            if(salesJournalInvoiceSummary != null)
                salesJournalInvoiceSummary.addPayment(paymentMethod, moneyPaidInOrderCurrency);
        }



        List<SalesJournalRow> salesJournalRows = new ArrayList<>();
        for (SalesJournalInvoiceSummary summary : invoiceSummariesMap.values())
        {
            salesJournalRows.add(new SalesJournalRow(
                                    summary.getInvoiceTimestamp(),
                                    summary.getOrderNumber(),
                                    summary.getInvoiceNumber(),
                                    summary.getSalesAgent(),
                                    summary.getPayments(),
                                    DocumentType.INVOICE));

            if(summary.getCancellationTimestamp() != null)
            {
                salesJournalRows.add(new SalesJournalRow(
                        summary.getCancellationTimestamp(),
                        summary.getOrderNumber(),
                        summary.getInvoiceNumber(),
                        summary.getSalesAgent(),
                        summary.getPayments().negate(),
                        DocumentType.INVOICE));

            }
        }

        return salesJournalRows;
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$()
    {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        dateIntervalAndOrgUnitField = new JDateIntervalAndOrgUnitField();
        mainPanel.add(dateIntervalAndOrgUnitField.$$$getRootComponent$$$(), new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        filterButtonsPanel = new JPanel();
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(filterButtonsPanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$()
    {
        return mainPanel;
    }
}
