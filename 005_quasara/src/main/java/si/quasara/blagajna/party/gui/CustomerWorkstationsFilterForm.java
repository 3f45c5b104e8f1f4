/*
 * Lists every customer's workstations that match a free-text search, as one summary per
 * workstation for the JFilter base; deactivated workstations appear only on request. The
 * constructor builds the designer-generated panel and gives its empty button panel to initFilter.
 * getList, overriding the base, reads the text field and check box when it runs and composes one
 * HQL query over customers joined to their workstations and party.
 */
package si.quasara.blagajna.party.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.party.data.common.CustomerWorkstation;
import si.quasara.blagajna.party.data.common.QuasaraCustomer;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.hibernate.util.HqlUtils;

/**
 * Filter of all customers' workstations by text (workstation, customer, UUID, IP addresses) and
 * by whether deactivated workstations are shown.
 */
public class CustomerWorkstationsFilterForm extends JFilter<CustomerWorkstationSummary> {
    private JPanel mainPanel;
    private JPanel filterButtonsPanel;
    private MgTextField queryTextField;
    private MgCheckBox showDeactivatedCheckBox;

    public CustomerWorkstationsFilterForm() {
        super(AdvantikModelConstants.MAX_QUERY_RESULTS);
        // The designer-generated UI must be built first, because mainPanel and filterButtonsPanel
        // are created inside $$$setupUI$$$; adding the panel or calling initFilter before it would
        // pass null.
        $$$setupUI$$$();
        add(mainPanel);
        initFilter(filterButtonsPanel);
    }

    @Override
    protected Collection<? extends CustomerWorkstationSummary> getList(Session session, Integer maxResults) {
        String searchFor = queryTextField.getText();
        // WHERE 1=1 lets each optional condition below begin with AND whether or not another came
        // before it. Each result row pairs a workstation with the customer that owns it, and the
        // inner joins drop customers without workstations or without a party.
        String hql = "SELECT cw, qc FROM QuasaraCustomer qc JOIN qc.customerWorkstations cw JOIN qc.party p WHERE 1=1 ";
        // Left unchecked, deactivated workstations are excluded. Checked, no condition on the flag
        // is added, so active and deactivated ones both appear.
        if (!showDeactivatedCheckBox.isSelected()) {
            hql += "AND cw.deactivated = false ";
        }
        // The text is matched against the workstation's name, UUID and three IP address fields and
        // against the party's name. The condition and its parameter binding both come from
        // HqlUtils and take the same searchFor value.
        hql += HqlUtils.createSearchStringCondition(" AND", searchFor, Arrays.asList(
                "cw.name", "cw.quasaraUuid", "p.name", "cw.ipAddress", "cw.internalIpAddress", "cw.serviceIpAddress"));
        hql += " ORDER BY p.name, cw.name";
        Query query = session.createQuery(hql);
        if (searchFor != null) {
            HqlUtils.setSearchStringQueryParameters(query, searchFor);
        }
        // A null limit leaves the result unlimited.
        if (maxResults != null) {
            query.setMaxResults(maxResults);
        }
        List<CustomerWorkstationSummary> summaries = new ArrayList<CustomerWorkstationSummary>();
        // Row elements follow the SELECT order, with the workstation at index 0 and the customer
        // at index 1; changing the SELECT list means changing these indexes and casts.
        for (Object[] row : (List<Object[]>) query.list()) {
            summaries.add(new CustomerWorkstationSummary((CustomerWorkstation) row[0], (QuasaraCustomer) row[1]));
        }
        return summaries;
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // A single row of four cells: query label, text field, show-deactivated check box, and the
        // button panel, which fills its cell.
        mainPanel.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Query");
        mgLabel1.setZz_i18n("OrderFilterForm.QueryLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        queryTextField = new MgTextField();
        mainPanel.add(queryTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        showDeactivatedCheckBox = new MgCheckBox();
        showDeactivatedCheckBox.setText("Show deactivated");
        showDeactivatedCheckBox.setZz_i18n("CustomerWorkstationsFilterForm.ShowDeactivated");
        mainPanel.add(showDeactivatedCheckBox, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        filterButtonsPanel = new JPanel();
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(filterButtonsPanel, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        mgLabel1.setLabelFor(queryTextField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
