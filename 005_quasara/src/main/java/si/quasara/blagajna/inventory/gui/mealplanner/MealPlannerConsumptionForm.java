/*
 * Records the actual consumption of one meal plan. It shows the plan title, a close time and a
 * consumption-mode components table. Closing hands the table rows, in the user's sort order, and
 * the chosen time to the plan. Opening calls the plan's open. Either action then fires an action
 * event, "PlanClosed" or "PlanOpened", to the listeners registered on this form. Only one of the
 * two actions is added to the table, chosen from the plan's closed state when the form is built.
 */
package si.quasara.blagajna.inventory.gui.mealplanner;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;
import org.joda.time.TimeOfDay;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.inventory.data.MealPlan;
import si.quasara.blagajna.order.data.event.DispatchEvent;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.gui.date.JTimeChooser;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.util.DateUtils;

public class MealPlannerConsumptionForm extends JPanel {
    private MgLabel mealPlanLabel;
    private JPanel tablePanel;
    /**
     * The time of day at which consumption is closed; it can be edited only while the plan is
     * open.
     */
    private JTimeChooser closeTimeField;
    private JPanel mainPanel;

    public MealPlannerConsumptionForm(final Session session, final MealPlan mealPlan) {
        super(new BorderLayout());
        // Must run first: it creates the labels, time chooser and panels that the following lines
        // use.
        $$$setupUI$$$();
        mealPlanLabel.setText(mealPlan.getTitle());
        // For a closed plan, the time comes from the single dispatch event of its sales order. Any
        // other number of events throws IllegalStateException, and the form is not built.
        if (mealPlan.isClosed()) {
            Set<DispatchEvent> dispatchEvents = mealPlan.getSalesOrder().getDispatchEvents();
            if (dispatchEvents.size() != 1) {
                throw new IllegalStateException("Closed meal plan should have precisely 1 dispatch event!");
            }
            closeTimeField.setTime(DateUtils.dateToTimeOfDay(dispatchEvents.iterator().next().getTimestamp()));
        } else {
            // An open plan defaults to the last moment of the day, 23:59:59.999.
            closeTimeField.setTime(new TimeOfDay(23, 59, 59, 999));
        }
        closeTimeField.setEnabled(!mealPlan.isClosed());
        // Consumption mode; its edit flags follow the closed state of this same plan.
        final MealPlannerComponentsTable plannerComponentsTable = new MealPlannerComponentsTable(session, mealPlan, true);
        tablePanel.add(plannerComponentsTable, BorderLayout.CENTER);
        final SuperTableAction closeConsumptionAction = new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("MealPlannerComponentsTable.CloseConsumption", "&Close consumption", "control C", "Close consumption and create consumption order"), true, false, false) {
            @Override
            public void performAction(ActionEvent e) {
                // Passes the rows in the order the user sorted them, along with the chosen close
                // time, and then tells listeners the plan was closed.
                mealPlan.close(session, plannerComponentsTable.getSuperTable().getObjectsAsSortedByUser(), closeTimeField.getTime());
                MealPlannerConsumptionForm.this.fireActionPerformed("PlanClosed");
            }
        };
        // Only the close action is given a privilege here; none is set for the open action.
        closeConsumptionAction.setPrivilege(Privilege.CLOSE_CONSUMPTION_IN_MEAL_PLANNER);
        final SuperTableAction openConsumptionAction = new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("MealPlannerComponentsTable.OpenConsumption", "&Open consumption", "control O", "Open consumption and remove consumption order"), true, false, false) {
            @Override
            public void performAction(ActionEvent e) {
                mealPlan.open(session);
                MealPlannerConsumptionForm.this.fireActionPerformed("PlanOpened");
            }
        };
        // Only the action that fits the current state is added, and it is not swapped after it
        // fires.
        if (mealPlan.isClosed()) {
            plannerComponentsTable.getSuperTable().addRowAction(openConsumptionAction);
        } else {
            plannerComponentsTable.getSuperTable().addRowAction(closeConsumptionAction);
        }
        // mainPanel goes in the center of this BorderLayout panel.
        add(mainPanel);
    }

    /**
     * JPanel has no action listener support of its own, so listeners are kept in the Swing
     * listener list.
     */
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * The event source is this form, with the command passed in.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }


    /**
     * Builds the form layout.
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Three rows by two columns: the plan title, the close time, and the table spanning both
        // columns in the last row, which grows.
        mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Meal plan:");
        mgLabel1.setZz_i18n("MealPlannerConsumptionForm.MealPlanLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mealPlanLabel = new MgLabel();
        mealPlanLabel.setText("");
        mainPanel.add(mealPlanLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Close time:");
        mgLabel2.setZz_i18n("MealPlannerConsumptionForm.CloseTimeLabel");
        mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        closeTimeField = new JTimeChooser();
        // Marks the close time as a value that must be filled in.
        closeTimeField.setRequired(true);
        mainPanel.add(closeTimeField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        tablePanel = new JPanel();
        tablePanel.setLayout(new BorderLayout(0, 0));
        mainPanel.add(tablePanel, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
