/*
 * Builds the filter panel for meal registrations and turns its choices into a Hibernate query. The
 * constructor lays out fields for person, user role, org unit, daily offer type and date, then
 * hands the button panel to initFilter in JFilter. getList reads every widget when the query runs
 * and rejects a date interval that lacks either end. It appends one HQL fragment for each
 * filled-in field and binds named parameters only for the fragments it added. RegistrationsForm
 * reads the interval through getDateTimeInterval when it dispatches registrations.
 */
package si.quasara.blagajna.registration.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.util.Collection;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.common.gui.OrganizationUnitComboBox;
import si.quasara.blagajna.common.gui.RoleMultiComboBox;
import si.quasara.blagajna.order.gui.selectors.JPartyField;
import si.quasara.blagajna.product.catalog.gui.DailyOfferTypeMultiComboBox;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.hibernate.util.HqlUtils;

public class RegistrationsFilterForm extends JFilter {
    private JPanel mainPanel;
    private MgTextField queryText;
    private JDateIntervalChooser dateIntervalChooser;
    private JPanel filterButtonsPanel;
    private OrganizationUnitComboBox organizationUnitComboBox;
    private DailyOfferTypeMultiComboBox dailyOfferTypeComboBox;
    private JPartyField partyField;
    private RoleMultiComboBox userRoleComboBox;

    public RegistrationsFilterForm() {
        super(AdvantikModelConstants.MAX_QUERY_RESULTS);

        // The widgets must exist before mainPanel is added and before initFilter receives
        // filterButtonsPanel, because both fields stay null until setup runs.
        $$$setupUI$$$();
        add(mainPanel);
        initFilter(filterButtonsPanel);
    }

    @Override
    public Collection getList(Session session, Integer maxResults) {
        DateTimeInterval dateInterval = dateIntervalChooser.getDateTimeInterval();

        // Both ends are required. An open interval stops the search with a UserException whose
        // localized message has an English fallback.
        if (dateInterval.isOpen()) {
            throw new UserException(I18n.i18n("RegistrationsFilterForm.OpenDateIntervalError", "Please select both date from and date to!"));
        }

        // An empty set means that no role or offer-type condition is added.
        Set<Long> selectedUserRoleIds = userRoleComboBox.getSelectedIds();
        Set<Long> selectedOfferTypesIds = dailyOfferTypeComboBox.getSelectedIds();

        // When roles are selected, each registration is paired with every User and each of that
        // user's roles, so one registration can match several rows. For example, a person with two
        // selected roles, or two users on the same party, would match twice, and DISTINCT
        // collapses these back to one. The later fragments all begin with AND and attach to the
        // WHERE prefix given to the date condition.
        Query query = session.createQuery("SELECT " + (!selectedUserRoleIds.isEmpty() ? "DISTINCT " : "") + "r FROM MealRegistration r " +
                (!selectedUserRoleIds.isEmpty() ? ", User u LEFT JOIN u.roles ur " : "") +
                DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateInterval, "date") +
                (organizationUnitComboBox.getOrganizationUnit() != null ? " AND r.organizationUnit = :orgUnit " : "") +
                (!selectedOfferTypesIds.isEmpty() ? " AND r.dailyOfferType IN " + HqlUtils.buildInClause(selectedOfferTypesIds) : "") +
                (partyField.getParty(session) != null ? " AND r.party = :party " : "") +
                (!selectedUserRoleIds.isEmpty() ? " AND u.party = r.party AND ur IN " + HqlUtils.buildInClause(selectedUserRoleIds) : "")
        );
        // Binds the date parameters that createDateIntervalCondition wrote into the query text.
        DateTimeInterval.Hql.setQueryParameters(query, dateInterval);

        // Each named parameter is set under the same null check that added its fragment to the
        // query. Changing one check without the other leaves a parameter unbound, or sets a name
        // that the query does not contain.
        if (organizationUnitComboBox.getOrganizationUnit() != null) {
            query.setParameter("orgUnit", organizationUnitComboBox.getOrganizationUnit());
        }

        if (partyField.getParty(session) != null) {
            query.setParameter("party", partyField.getParty(session));
        }

        return query.list();
    }

    /**
     * Returns the chooser's interval as it is, without the open-interval check that getList makes.
     */
    public DateTimeInterval getDateTimeInterval() {
        return dateIntervalChooser.getDateTimeInterval();
    }

    public RoleMultiComboBox getUserRoleComboBox() {
        return userRoleComboBox;
    }

    /**
     * Places the controls on a five-row, three-column grid with the labels in column 0. Row 0
     * holds the person, row 1 the user role, row 2 the org unit and row 3 the daily offer type.
     * Row 4 holds the date chooser and the filter buttons.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(5, 3, new Insets(0, 0, 0, 0), -1, -1));
        dateIntervalChooser = new JDateIntervalChooser();
        mainPanel.add(dateIntervalChooser, new GridConstraints(4, 1, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        final MgLabel dateFromLabel = new MgLabel();
        dateFromLabel.setText("Date from:");
        dateFromLabel.setZz_i18n("RegistrationsFilterForm.DateFromLabel");
        mainPanel.add(dateFromLabel, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        filterButtonsPanel = new JPanel();
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(filterButtonsPanel, new GridConstraints(4, 2, 1, 1, 6, 0, 0, 0, null, null, null, 0, false));
        organizationUnitComboBox = new OrganizationUnitComboBox();
        // Allowing the empty element lets the user clear the org unit, and getList then leaves out
        // the org-unit condition.
        organizationUnitComboBox.setNullElementEnabled(true);
        organizationUnitComboBox.setNullMeansAll(true);
        mainPanel.add(organizationUnitComboBox, new GridConstraints(2, 1, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
        final MgLabel orgUnitLabel = new MgLabel();
        orgUnitLabel.setText("Org. unit:");
        orgUnitLabel.setZz_i18n("RegistrationsFilterForm.OrgUnitLabel");
        mainPanel.add(orgUnitLabel, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        dailyOfferTypeComboBox = new DailyOfferTypeMultiComboBox();
        mainPanel.add(dailyOfferTypeComboBox, new GridConstraints(3, 1, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
        final MgLabel dailyOfferTypeLabel = new MgLabel();
        dailyOfferTypeLabel.setText("Daily offer type:");
        dailyOfferTypeLabel.setZz_i18n("RegistrationsFilterForm.DailyOfferTypeLabel");
        mainPanel.add(dailyOfferTypeLabel, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        partyField = new JPartyField();
        mainPanel.add(partyField, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 3, null, null, null, 0, false));
        final MgLabel personLabel = new MgLabel();
        personLabel.setText("Person:");
        personLabel.setZz_i18n("RegistrationsFilterForm.PersonLabel");
        mainPanel.add(personLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        userRoleComboBox = new RoleMultiComboBox();
        mainPanel.add(userRoleComboBox, new GridConstraints(1, 1, 1, 1, 8, 0, 3, 3, null, null, null, 0, false));
        final MgLabel userRoleLabel = new MgLabel();
        userRoleLabel.setText("User role:");
        userRoleLabel.setZz_i18n("RegistrationsFilterForm.UserRoleLabel");
        mainPanel.add(userRoleLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        // setLabelFor links each label to its control for Swing mnemonics and accessibility.
        orgUnitLabel.setLabelFor(organizationUnitComboBox);
        dailyOfferTypeLabel.setLabelFor(dailyOfferTypeComboBox);
        personLabel.setLabelFor(partyField);
        userRoleLabel.setLabelFor(userRoleComboBox);
    }

    /**
     * Returns the same panel that the constructor adds to this filter.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
