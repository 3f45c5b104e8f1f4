/*
 * Search panel for repair items. A free-text query field and an optional status combo box feed an
 * HQL query, which the JFilter base runs through getList with a Hibernate session and a result
 * limit. The constructor builds the panels first, then configures the combo box and passes the
 * button and advanced panels to initFilter. That order matters because those components exist only
 * after setup. Results come back sorted by name.
 */
package si.quasara.blagajna.crm;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.common.gui.mgwidget.MgEnumComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.hibernate.util.HqlUtils;
import si.quasara.crm.data.support.RepairItem;
import si.quasara.crm.data.support.RepairItemStatus;

public class RepairItemFilterForm extends JFilter<RepairItem> {

    private JPanel mainPanel;
    private JPanel filterButtonsPanel;
    private JPanel advancedPanel;
    private MgEnumComboBox statusComboBox;
    private MgTextField queryField;

    public RepairItemFilterForm() {
        // The base filter receives the application-wide maximum number of query results.
        super(AdvantikModelConstants.MAX_QUERY_RESULTS);
        // Must run first, because it creates mainPanel and every field the following lines use.
        $$$setupUI$$$();
        add(mainPanel);
        // The null option lets the user pick no status, which getList treats as no status
        // condition.
        statusComboBox.setNullOptionVisible(true);
        statusComboBox.setEnumClass(RepairItemStatus.class);
        initFilter(filterButtonsPanel, advancedPanel);
    }

    /**
     * Builds the query text and binds its parameters under the same conditions, then applies the
     * optional limit.
     */
    @Override
    protected Collection<? extends RepairItem> getList(Session session, Integer maxResults) {
        String searchFor = queryField.getText();
        List<String> searchFields = Arrays.asList("ri.name", "ri.code", "ri.description");
        // WHERE 1=1 lets every optional condition below begin with AND, without tracking which
        // condition comes first.
        String hql = "SELECT ri FROM RepairItem ri WHERE 1=1 ";
        RepairItemStatus status = (RepairItemStatus) statusComboBox.getSelectedItem();
        if (status != null)
            hql += "AND ri.status = :status ";
        // Adds the text-search condition over name, code and description. The same searchFor is
        // passed to setSearchStringQueryParameters below, so the parameters the helper binds match
        // the condition it wrote.
        hql += HqlUtils.createSearchStringCondition(" AND", searchFor, searchFields) + " ";
        hql += "ORDER BY ri.name";
        Query query = session.createQuery(hql);
        // Guarded by the same null check as the clause above. Binding status without the clause,
        // or adding the clause without the binding, would leave the query and its parameters out
        // of step.
        if (status != null)
            query.setParameter("status", status);
        HqlUtils.setSearchStringQueryParameters(query, searchFor);
        // A null limit leaves the number of results unbounded.
        if (maxResults != null)
            query.setMaxResults(maxResults);
        return query.list();
    }

    /**
     * Lays out mainPanel as a 2-row, 3-column grid. Row 0 holds the query label, the query field
     * and the filter-button panel. Row 1 holds the advanced panel, which spans all three columns
     * and contains the status label and combo box.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
        filterButtonsPanel = new JPanel();
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(filterButtonsPanel, new GridConstraints(0, 2, 1, 1, 0, 3, 5, 3, null, null, null, 0, false));
        advancedPanel = new JPanel();
        advancedPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(advancedPanel, new GridConstraints(1, 0, 1, 3, 0, 3, 3, 3, null, null, null, 0, true));
        MgLabel statusLabel = new MgLabel();
        statusLabel.setText("Status:");
        advancedPanel.add(statusLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        statusComboBox = new MgEnumComboBox<>();
        advancedPanel.add(statusComboBox, new GridConstraints(0, 1, 1, 2, 8, 0, 2, 0, null, null, null, 0, false));
        queryField = new MgTextField();
        mainPanel.add(queryField,
                new GridConstraints(0, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(150, -1), null, 0, false));
        MgLabel queryLabel = new MgLabel();
        queryLabel.setText("Query:");
        queryLabel.setZz_i18n("SupportCaseFilterForm.QueryLabel");
        mainPanel.add(queryLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        statusLabel.setLabelFor(statusComboBox);
        queryLabel.setLabelFor(queryField);
    }

    /**
     * Exposes the root panel of this layout.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
