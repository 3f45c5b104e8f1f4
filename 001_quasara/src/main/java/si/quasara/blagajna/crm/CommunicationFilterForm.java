/*
 * Filters communications by type, free text, party, a date-time interval and, optionally, only
 * those without a case. getList turns the widget values into one HQL query on the given session,
 * optionally capped at maxResults. It appends a condition for each set value and then binds the
 * parameters for the same set of conditions. $$$setupUI$$$ creates and lays out every widget, so
 * it must run before the constructor configures them. init presets the party and the interval from
 * outside.
 */
package si.quasara.blagajna.crm;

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
import si.quasara.blagajna.order.gui.selectors.JPartyField;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.data.DateInterval;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgEnumComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.hibernate.util.HqlUtils;
import si.quasara.crm.data.common.Communication;
import si.quasara.crm.data.common.CommunicationType;

public class CommunicationFilterForm extends JFilter<Communication> {
    private JPanel filterButtonsPanel;
    private JPanel mainPanel;
    private MgEnumComboBox<CommunicationType> communicationTypeComboBox;
    private JPanel advancedPanel;
    private MgTextField queryTextField;
    private JDateIntervalTimeHideableChooser dateIntervalChooser;
    private MgCheckBox showOnlyWihtoutSupportCaseCheckBox;
    private JPartyField partyField;

    public CommunicationFilterForm() {
        // Passes the shared result cap to JFilter.
        super(AdvantikModelConstants.MAX_QUERY_RESULTS);
        // Must come first: every widget field is still null until this call creates it.
        $$$setupUI$$$();
        communicationTypeComboBox.setEnumClass(CommunicationType.class);
        // A null type choice adds no type condition, so it matches all types.
        communicationTypeComboBox.setNullOptionVisible(true);
        add(mainPanel);
        // Hands the button and advanced panels to JFilter, after the main panel has been added.
        initFilter(filterButtonsPanel, advancedPanel);
    }

    @Override
    protected Collection<? extends Communication> getList(Session session, Integer maxResults) {
        CommunicationType selectedType = communicationTypeComboBox.getSelectedItem();
        String searchFor = queryTextField.getText();
        boolean showCommunicationsWithoutCase = showOnlyWihtoutSupportCaseCheckBox.isSelected();

        // Each alias refers to a join in the query below: i is the initiator, r the recipient, ca
        // the case, c the communication itself, cu the communication's customer and cacu the
        // case's customer.
        List<String> searchFields = new ArrayList<>(Arrays.asList(
                "i.name",
                "r.name",
                "ca.name",
                "c.transcript",
                "cu.name",
                "cacu.name"
        ));

        // The LEFT JOINs keep communications with no initiator, recipient, case or customer. WHERE
        // 1=1 lets every later condition start with AND.
        String hql = "SELECT c FROM Communication c LEFT JOIN c.initiator i LEFT JOIN c.recipient r LEFT JOIN c.caze ca LEFT JOIN ca.customer cacu LEFT JOIN c.customer cu WHERE 1=1 ";
        if (selectedType != null) {
            hql += "AND c.type = :communicationType ";
        }
        if (showCommunicationsWithoutCase) {
            hql += "AND c.caze = null ";
        }
        if (partyField.getParty() != null) {
            // The party matches as either initiator or recipient, but not as customer.
            hql += "AND (i = :party OR r = :party)";
        }
        // Both helpers get a leading " AND" so their fragments join onto the WHERE clause.
        hql += DateTimeInterval.Hql.createDateIntervalCondition(
                " AND",
                dateIntervalChooser.getDateTimeInterval(),
                "c.timestamp"
        );
        hql += HqlUtils.createSearchStringCondition(" AND", searchFor, searchFields);

        // Each parameter is bound under the same test that added its condition, so each named
        // parameter in the string gets a value.
        Query query = session.createQuery(hql);
        if (selectedType != null) {
            query.setParameter("communicationType", selectedType);
        }
        if (searchFor != null) {
            HqlUtils.setSearchStringQueryParameters(query, searchFor);
        }
        if (partyField.getParty() != null) {
            query.setParameter("party", partyField.getParty());
        }
        DateTimeInterval.Hql.setQueryParameters(query, dateIntervalChooser.getDateTimeInterval());
        // A null maxResults leaves the query without a row limit.
        if (maxResults != null) {
            query.setMaxResults(maxResults);
        }
        return query.list();
    }

    /**
     * Sets the party and the date interval; the query picks them up on the next getList.
     */
    public void init(Party party, DateInterval dateInterval) {
        partyField.setParty(party);
        dateIntervalChooser.setDateInterval(dateInterval);
    }
    /**
     * Creates the filter's panels and widgets and lays them out.
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        // Main grid of 2 rows and 6 columns. Row 0 holds the query label and field, the interval
        // label and chooser, and the filter buttons in column 5; column 4 is left empty. Row 1 is
        // the advanced panel spanning all six columns.
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(2, 6, new Insets(0, 0, 0, 0), -1, -1));
        filterButtonsPanel = new JPanel();
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(filterButtonsPanel, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        advancedPanel = new JPanel();
        // Advanced grid of 3 rows and 2 columns. Row 0 holds the person label and party field, row
        // 1 the status label and type combo box, and row 2 the checkbox in column 1.
        advancedPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(advancedPanel, new GridConstraints(1, 0, 1, 6, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        communicationTypeComboBox = new MgEnumComboBox<CommunicationType>();
        communicationTypeComboBox.setToolTipText("CommunicationType");
        advancedPanel.add(communicationTypeComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Status:");
        // Sets the i18n key used to localize this label; the setText value is the label's default
        // text.
        mgLabel1.setZz_i18n("CommunicationFilterForm.StatusLabel");
        advancedPanel.add(mgLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showOnlyWihtoutSupportCaseCheckBox = new MgCheckBox();
        showOnlyWihtoutSupportCaseCheckBox.setText("Show only communications without support case");
        showOnlyWihtoutSupportCaseCheckBox.setZz_i18n("CommunicationFilterForm.ShowOnlyWithoutCase");
        advancedPanel.add(showOnlyWihtoutSupportCaseCheckBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Oseba:");
        advancedPanel.add(mgLabel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        partyField = new JPartyField();
        advancedPanel.add(partyField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        queryTextField = new MgTextField();
        // A preferred width of 150, with the field free to grow horizontally.
        mainPanel.add(queryTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Query");
        mgLabel3.setZz_i18n("OrderFilterForm.QueryLabel");
        mainPanel.add(mgLabel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Interval");
        mgLabel4.setZz_i18n("CommunicationFilterForm.IntervalLabel");
        mainPanel.add(mgLabel4, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateIntervalChooser = new JDateIntervalTimeHideableChooser();
        mainPanel.add(dateIntervalChooser, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // Ties each label to the widget it describes.
        mgLabel1.setLabelFor(communicationTypeComboBox);
        mgLabel2.setLabelFor(partyField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns the same main panel the constructor adds to the filter.
        return mainPanel;
    }
}
