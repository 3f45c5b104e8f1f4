/*
 * Builds and runs the HQL query behind a filter panel for supplier price lists, driven by a
 * free-text field and an optional supplier party. The constructor lays out one row of widgets and
 * then hands the button panel to the inherited filter setup. getList reads both widgets each time
 * it runs, so the query follows their current values. Results come back sorted by supplier party
 * name and capped by the limit passed in.
 */
package si.quasara.blagajna.product.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.order.gui.selectors.JPartyField;
import si.quasara.blagajna.product.data.SupplierPriceList;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.hibernate.util.HqlUtils;

/**
 * Filter of supplier price lists by text (supplier, contract number, comment) and supplier.
 */
public class SupplierPriceListsFilterForm extends JFilter<SupplierPriceList> {
    private JPanel mainPanel;
    private JPanel filterButtonsPanel;
    private MgTextField queryTextField;
    private JPartyField supplierField;

    /**
     * The layout must be built before mainPanel is added and before initFilter receives
     * filterButtonsPanel, since both fields are null until then.
     */
    public SupplierPriceListsFilterForm() {
        super(AdvantikModelConstants.MAX_QUERY_RESULTS);
        $$$setupUI$$$();
        add(mainPanel);
        initFilter(filterButtonsPanel);
    }

    @Override
    protected Collection<? extends SupplierPriceList> getList(Session session, Integer maxResults) {
        String searchFor = queryTextField.getText();
        // WHERE 1=1 lets every optional condition below start with AND, whether or not any
        // condition came before it.
        String hql = "SELECT spl FROM SupplierPriceList spl JOIN spl.supplier s JOIN s.party p WHERE 1=1 ";
        // This check and the one before setParameter must agree: a placeholder left unbound, or a
        // value bound without its placeholder, makes Hibernate reject the query.
        if (supplierField.getParty() != null) {
            hql += "AND p = :supplierParty ";
        }
        hql += HqlUtils.createSearchStringCondition(" AND", searchFor, Arrays.asList("p.name", "spl.contractNumber", "spl.comment"));
        hql += " ORDER BY p.name";
        Query query = session.createQuery(hql);
        if (supplierField.getParty() != null) {
            query.setParameter("supplierParty", supplierField.getParty());
        }
        // Parameters for the text condition are bound only when the field returns a non-null text.
        if (searchFor != null) {
            HqlUtils.setSearchStringQueryParameters(query, searchFor);
        }
        // A null limit leaves the result count unbounded.
        if (maxResults != null) {
            query.setMaxResults(maxResults);
        }
        return query.list();
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // One row of five columns holds the query label, the text field, the supplier label, the
        // supplier field and the filter buttons panel.
        mainPanel.setLayout(new GridLayoutManager(1, 5, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Query");
        mgLabel1.setZz_i18n("OrderFilterForm.QueryLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        queryTextField = new MgTextField();
        // Only the text field and the buttons panel want to grow, so extra width goes to them; the
        // text field prefers 150 pixels.
        mainPanel.add(queryTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Supplier:");
        mgLabel2.setZz_i18n("SupplierPriceListsFilterForm.SupplierLabel");
        mainPanel.add(mgLabel2, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        supplierField = new JPartyField();
        mainPanel.add(supplierField, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        filterButtonsPanel = new JPanel();
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(filterButtonsPanel, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        mgLabel1.setLabelFor(queryTextField);
        mgLabel2.setLabelFor(supplierField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
