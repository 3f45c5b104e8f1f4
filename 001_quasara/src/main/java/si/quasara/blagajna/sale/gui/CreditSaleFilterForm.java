/*
 * A filter panel that lists invoices paid with credit within a chosen date interval, merged into
 * one row per CreditSaleRow key. The constructor passes the result limit to JFilter, builds the
 * layout, adds it to itself, and then calls initFilter with the button panel. initFilter must come
 * after setup, because the button panel exists only once $$$setupUI$$$ has run. getList queries
 * the invoices and combines rows that share a key.
 */
package si.quasara.blagajna.sale.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.order.dao.InvoiceDAO;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.gui.selectors.JDateIntervalAndOrgUnitField;

public class CreditSaleFilterForm extends JFilter<CreditSaleRow> {
    private JPanel mainPanel;
    private JDateIntervalAndOrgUnitField dateIntervalAndOrgUnitField;
    private JPanel filterButtonsPanel;

    public CreditSaleFilterForm() {
        super(AdvantikModelConstants.MAX_QUERY_RESULTS);
        $$$setupUI$$$();
        add(mainPanel);
        // The filter buttons are installed into the panel that $$$setupUI$$$ created; calling this
        // any earlier would pass null.
        initFilter(filterButtonsPanel);
    }

    @Override
    protected Collection<? extends CreditSaleRow> getList(Session session, Integer maxResults) {
        // Each invoice becomes a row keyed by CreditSaleRow.getKey(). A row whose key is already
        // present is merged into the existing one, so two invoices with the same key give a single
        // row.
        Map<CreditSaleRow.Key, CreditSaleRow> rowsByKey = new HashMap<CreditSaleRow.Key, CreditSaleRow>();
        List<Invoice> invoices = InvoiceDAO.getInstance(session).findAllPayedWithCredit(dateIntervalAndOrgUnitField.getDateInterval());
        for(Invoice invoice : invoices) {
            CreditSaleRow invoceRow = new CreditSaleRow(invoice.getPurchaser(), invoice.getOrder().getPaymentReceiver(),  invoice.getGrossTotal());
            if(rowsByKey.containsKey(invoceRow.getKey())) {
                rowsByKey.get(invoceRow.getKey()).merge(invoceRow);
            }
            else {
                rowsByKey.put(invoceRow.getKey(), invoceRow);
            }
        }
        // The row order follows HashMap iteration, so it is not tied to invoice order.
        return new ArrayList<CreditSaleRow>(rowsByKey.values());
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // One row with two columns: the date interval and unit field on the left, the filter
        // buttons on the right.
        mainPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        dateIntervalAndOrgUnitField = new JDateIntervalAndOrgUnitField();
        mainPanel.add(dateIntervalAndOrgUnitField.$$$getRootComponent$$$(),
                new GridConstraints(0, 0, 1, 1, 8, 0, 5, 3, null, null, null, 0, false));
        filterButtonsPanel = new JPanel();
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(filterButtonsPanel, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
