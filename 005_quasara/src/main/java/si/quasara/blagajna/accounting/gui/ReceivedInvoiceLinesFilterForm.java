/*
 * A filter panel whose getList builds an HQL query over received invoices and returns one
 * ReceivedInvoiceLineSummary per line of the invoice's purchase order. The query keeps only rows
 * whose invoice received date lies in the interval chosen in dateIntervalField. The JFilter base
 * is given the query result cap and the buttons panel through initFilter; getList is the override
 * that supplies rows from a Hibernate session.
 */
package si.quasara.blagajna.accounting.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.MgLabel;

public class ReceivedInvoiceLinesFilterForm extends JFilter<ReceivedInvoiceLinesTable.ReceivedInvoiceLineSummary> {

    private JDateIntervalChooser dateIntervalField;
    private JPanel mainPanel;
    private JPanel filterButtonsPanel;

    public ReceivedInvoiceLinesFilterForm() {
        // The cap from AdvantikModelConstants.MAX_QUERY_RESULTS is handed to the JFilter base.
        super(AdvantikModelConstants.MAX_QUERY_RESULTS);

        // setupUI must come first, because both add and initFilter use fields it creates.
        $$$setupUI$$$();
        add(mainPanel);
        initFilter(filterButtonsPanel);
    }

    @Override
    protected Collection<? extends ReceivedInvoiceLinesTable.ReceivedInvoiceLineSummary> getList(Session session, Integer maxResults) {

        // Read once, so the same interval object both builds the date condition and binds its
        // parameters; the two must match.
        DateTimeInterval dateTimeInterval = dateIntervalField.getDateTimeInterval();

        // The constructor expression needs the nested class written with '$'. Its 14 values must
        // follow the ReceivedInvoiceLineSummary constructor order exactly: ids, numbers, names,
        // quantity, net price, gross total, tax percentage, deductible flag, discount and account.
        // The inner join on productType drops lines without a product type. The left joins keep
        // lines without an account, tax type, vendor or receiver, passing null for those values.
        // 'WHERE 1=1' lets each following condition begin with AND. 'o.class = PurchaseOrder'
        // limits the polymorphic order to that subclass.
        Query query = session.createQuery((new StringBuilder())
                .append("SELECT new si.quasara.blagajna.accounting.gui.ReceivedInvoiceLinesTable$ReceivedInvoiceLineSummary(ol.id, o.id, o.purchaseOrderNumber, i.number, v.name, del.name, pt.name, ol.quantity, ")
                .append(OrderLine.Hql.netUnitPrice("ol")).append(", ")
                .append(OrderLine.Hql.grossTotalWithBothDiscounts("o", "ol")).append(", ")
                .append("tt.percentage, ol.vatDeductible, ol.discount, bka").append(") ")
                .append("FROM ReceivedInvoice i ")
                .append("JOIN i.order o ")
                .append("JOIN i.order.orderLines ol ")
                .append("JOIN ol.productType pt ")
                .append("LEFT JOIN ol.bookKeepingAccount bka ")
                .append("LEFT JOIN ol.taxOnLine.taxType tt ")
                .append("LEFT JOIN o.vendor v ")
                .append("LEFT JOIN o.deliveryReceiver del ")
                .append("WHERE 1=1 ")
                .append("AND o.class = PurchaseOrder ")
                .append(DateTimeInterval.Hql.createDateIntervalCondition(" AND ", dateTimeInterval, "i.invoiceReceivedDate"))
                .append("")
                .toString());

        // Binds the parameters the date condition introduced; this must happen after createQuery
        // and before list().
        DateTimeInterval.Hql.setQueryParameters(query, dateTimeInterval);

        // The list is returned as is; its elements are the summary objects built by the SELECT new
        // expression.
        return query.list();
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        // Row 0 holds the label, the chooser, a horizontal spacer that takes spare width, and the
        // buttons panel in column 3. Row 1 holds a vertical spacer that pushes row 0 to the top.
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel dateIntervalLabel = new MgLabel();
        dateIntervalLabel.setText("Date interval:");
        mainPanel.add(dateIntervalLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        mainPanel.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        dateIntervalField = new JDateIntervalChooser();
        mainPanel.add(dateIntervalField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer2 = new Spacer();
        mainPanel.add(spacer2, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
        // An empty 1-by-1 grid that the constructor hands to initFilter.
        filterButtonsPanel = new JPanel();
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(filterButtonsPanel, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // The same panel the constructor adds as this form's child.
        return mainPanel;
    }
}
