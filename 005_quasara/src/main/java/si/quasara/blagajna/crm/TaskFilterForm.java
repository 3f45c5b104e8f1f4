/*
 * Builds the task list query from the filter widgets. getList reads the query text, the chosen
 * assignee, the open-only box and the creation interval. It appends one HQL condition for each
 * input that is set, binds the matching parameters and returns the tasks newest first. The two
 * init methods preset and hide widgets, so a caller can fix the assignee to the current user or
 * limit the list to open tasks; they take effect from the next search. The constructor calls
 * $$$setupUI$$$ before add and initFilter, because both use the panels it creates.
 */
package si.quasara.blagajna.crm;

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
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.gui.user.UserComboBox;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.hibernate.util.HqlUtils;
import si.quasara.crm.data.common.Task;
import si.quasara.crm.data.common.TaskStatus;

/**
 * Filter for the tasks list by text, assignee, creation interval and whether the task is still
 * open.
 */
public class TaskFilterForm extends JFilter<Task> {
    private JPanel mainPanel;
    private JPanel filterButtonsPanel;
    private JPanel advancedPanel;
    private MgTextField queryTextField;
    private JDateIntervalTimeHideableChooser dateIntervalChooser;
    private UserComboBox assigneeComboBox;
    private MgCheckBox showOnlyOpenCheckBox;

    /**
     * Order matters: mainPanel, filterButtonsPanel and advancedPanel stay null until $$$setupUI$$$
     * runs, and add and initFilter both take them.
     */
    public TaskFilterForm() {
        super(AdvantikModelConstants.MAX_QUERY_RESULTS);
        $$$setupUI$$$();
        add(mainPanel);
        initFilter(filterButtonsPanel, advancedPanel);
    }

    /**
     * The combo is hidden but still read by getList, so the condition t.assignee = :assignee
     * applies to the current user and can't be changed from the screen; open-only is then forced
     * too.
     */
    public void initForCurrentUserAndOnlyOpenTasks() {
        assigneeComboBox.setUser(User.currentUser());
        assigneeComboBox.setVisible(false);
        initForOnlyOpenTasks();
    }

    /**
     * Checking and then hiding the box means every later search keeps the status condition, and
     * the user has no way to clear it.
     */
    public void initForOnlyOpenTasks() {
        showOnlyOpenCheckBox.setSelected(true);
        showOnlyOpenCheckBox.setVisible(false);
    }

    /**
     * Each optional condition is appended only when its input is set, and its parameter is bound
     * under the same test. Hibernate rejects a named parameter that is declared but left unbound,
     * and one that is bound but never declared.
     */
    @Override
    protected Collection<? extends Task> getList(Session session, Integer maxResults) {
        String searchFor = queryTextField.getText();
        // Null when no user is chosen, which leaves the assignee condition out entirely.
        User assignee = assigneeComboBox.getUser();

        // LEFT JOINs keep tasks without a case, customer or assignee.
        String hql = "SELECT t FROM Task t LEFT JOIN t.caze ca LEFT JOIN ca.customer cu " +
                "LEFT JOIN t.assignee a LEFT JOIN a.party ap WHERE 1=1 ";
        // Because the base query ends in WHERE 1=1, each condition below can start with AND,
        // whichever of the others are present.
        if (assignee != null) {
            hql += "AND t.assignee = :assignee ";
        }
        if (showOnlyOpenCheckBox.isSelected()) {
            // Tasks with no status count as open. Without the IS NULL branch they would be
            // dropped, since a comparison with NULL is never true in SQL.
            hql += "AND (t.status IS NULL OR t.status <> :closedStatus) ";
        }
        // The helper adds its own leading AND on the creation timestamp; its parameters are bound
        // further down from the same chooser by setQueryParameters.
        hql += DateTimeInterval.Hql.createDateIntervalCondition(" AND",
                dateIntervalChooser.getDateTimeInterval(), "t.createdTimestamp");
        // The aliases ca, cu and ap come from the LEFT JOINs above, so renaming a join alias means
        // changing this list too.
        hql += HqlUtils.createSearchStringCondition(" AND", searchFor,
                Arrays.asList("t.name", "t.description", "ca.name", "cu.name", "ap.name"));
        // Newest first; with a result cap this keeps the most recently created tasks.
        hql += " ORDER BY t.createdTimestamp DESC";

        Query query = session.createQuery(hql);
        if (assignee != null) {
            query.setParameter("assignee", assignee);
        }
        if (showOnlyOpenCheckBox.isSelected()) {
            query.setParameter("closedStatus", TaskStatus.CLOSED);
        }
        // Parameters are bound only for non-null text, matching the condition built above from the
        // same string.
        if (searchFor != null) {
            HqlUtils.setSearchStringQueryParameters(query, searchFor);
        }
        DateTimeInterval.Hql.setQueryParameters(query, dateIntervalChooser.getDateTimeInterval());
        // With a null cap every matching task is returned.
        if (maxResults != null) {
            query.setMaxResults(maxResults);
        }
        return query.list();
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        // The first row holds the query field, the interval chooser and, in column 5, the filter
        // buttons. The second row spans all six columns with the advanced panel, which holds the
        // assignee combo and the open-only box.
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(2, 6, new Insets(0, 0, 0, 0), -1, -1));
        filterButtonsPanel = new JPanel();
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(filterButtonsPanel, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        advancedPanel = new JPanel();
        advancedPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(advancedPanel, new GridConstraints(1, 0, 1, 6, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Assignee:");
        mgLabel1.setZz_i18n("TaskFilterForm.AssigneeLabel");
        advancedPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        assigneeComboBox = new UserComboBox(true);
        advancedPanel.add(assigneeComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showOnlyOpenCheckBox = new MgCheckBox();
        showOnlyOpenCheckBox.setText("Show only open tasks");
        showOnlyOpenCheckBox.setZz_i18n("TaskFilterForm.ShowOnlyOpen");
        advancedPanel.add(showOnlyOpenCheckBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Query");
        mgLabel2.setZz_i18n("OrderFilterForm.QueryLabel");
        mainPanel.add(mgLabel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        queryTextField = new MgTextField();
        mainPanel.add(queryTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Interval");
        mgLabel3.setZz_i18n("TaskFilterForm.IntervalLabel");
        mainPanel.add(mgLabel3, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateIntervalChooser = new JDateIntervalTimeHideableChooser();
        mainPanel.add(dateIntervalChooser, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // setLabelFor ties each label to its widget for the label's mnemonic and for
        // accessibility.
        mgLabel1.setLabelFor(assigneeComboBox);
        mgLabel2.setLabelFor(queryTextField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
