/*
 * Lists meal plans in a filterable table with an edit form, and adds a Calculate row action that
 * reloads the selected plans into one new Hibernate session and shows them in a calculation
 * dialog. Deletion is allowed only for plans that are not closed. The form also keeps its own
 * ActionListener list and can notify those listeners with a command string.
 */
package si.quasara.blagajna.inventory.gui.mealplanner;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.DeleteAction;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.OrderLinkTableCellRenderer;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.inventory.data.MealPlan;
import si.quasara.blagajna.order.data.Order;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;

public class MealPlansForm extends JTableAndEditForm<MealPlanEditForm, MealPlan> {

	public MealPlansForm() {
		super(I18n.i18n("MealPlansForm.Title", "Meal planner"), new JSuperTable(getTableColumnProviders()), new MealPlansFilterForm(), true, true, true, true);
		
		SuperTableAction calculateAction = new SuperTableAction(ActionGroup.VIEW, 
				I18n.actionI18n("MealPlansForm.Calculate", "&Calculate", "control C", "Calculate"), true, false, true) {
            
			@Override
            public void performAction(ActionEvent e) {
            	// One session serves the whole calculation. It is created before the selected
            	// plans are reloaded and closed in the finally block, even if loading or building
            	// the form throws.
            	Session session = HibernateUtils.createSession();
            	try {
            		List<MealPlan> list = new ArrayList<MealPlan>();
            		// Each selected plan is reloaded through the new session, so every plan given
            		// to the calculation form belongs to the same session the form receives.
            		for (Object plan : MealPlansForm.this.getSuperTable().getSelectedObjects()) {
            			list.add(HibernateUtils.loadInSession(session, (MealPlan)plan));
            		}
                    // The form gets the open session as well as the plans. The session is closed
                    // only after setVisible returns, so the form can use it while it is being
                    // built and shown.
                    MealPlannerCalculationForm calculationForm = new MealPlannerCalculationForm(session, list);
                    MgDialog dialog = new MgDialog(MealPlansForm.this, I18n.i18n("MealPlannerCalculationForm.Title", "Meal planner calculation form"), true, calculationForm);
                    dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
                    dialog.pack();
                    dialog.setVisible(true);
            	} finally {
            		session.close();
            	}
            }
        };
        getSuperTable().addRowAction(calculateAction);
	}
	
	protected DeleteAction createDeleteAction() {
		return new DeleteAction(this) {
			
			@Override
			protected boolean shouldBeEnabled(JSuperTable table) {
				// A selected plan must exist before isClosed is called. A closed plan disables
				// deletion even when the base action would allow it.
				return MealPlansForm.this.getSelectedData() != null && !MealPlansForm.this.getSelectedData().isClosed() && super.shouldBeEnabled(table);
			}
		};
	}

	@Override
	protected MealPlanEditForm createEditForm() {
		return new MealPlanEditForm();
	}

	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	/**
	 * Builds one ACTION_PERFORMED event with this form as its source and gives it, in turn, to
	 * every ActionListener added through addActionListener.
	 */
	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	/**
	 * Three columns: inventory name, sales order number shown through an order-link renderer, and
	 * planned date in the short zero-padded date format.
	 */
	private static List<? extends TableColumnProvider> getTableColumnProviders() {
		return Arrays.asList(new PropertyPathTableColumnProvider[] {
				new PropertyPathTableColumnProvider("inventory", I18n.i18n("MealPlannerForm.Inventory", "Inventory"), 
						String.class, "inventory.name"),
						new PropertyPathTableColumnProvider("salesOrder", I18n.i18n("MealPlannerForm.SalesOrder", "Sales order"), 
								String.class, "salesOrder.number", new OrderLinkTableCellRenderer<MealPlan>() {
									
									// The linked order is taken straight from the row's plan, and
									// the session argument is not used.
									@Override
									protected Order getOrder(MealPlan value, Session session) {
										return value.getSalesOrder();
									}
								}),
								new PropertyPathTableColumnProvider("date" , I18n.i18n("MealPlansForm.plannedDate", "Planned date"), 
										Date.class, "date", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)))
		});
	}
}
