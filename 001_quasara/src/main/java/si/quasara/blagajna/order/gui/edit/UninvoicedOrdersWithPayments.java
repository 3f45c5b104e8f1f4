/*
 * Lists sales orders using SalesOrdersForm with a filter form fixed to open sales orders whose
 * paid total exceeds the invoiced amount. When the Bentral service is in use for the organization
 * unit, an extra table action runs createUpcomingOrdersWithPayment as a long-running task. After
 * the task it shows a completion message and repeats the search so newly created orders appear.
 */
package si.quasara.blagajna.order.gui.edit;

import java.awt.event.ActionEvent;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.externalservices.bentral.BentralReservationSystem;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.mgwidget.MgOptionPane;

/**
 * Shows uninvoiced sales orders with payments.
 */
public class UninvoicedOrdersWithPayments extends SalesOrdersForm {

	public UninvoicedOrdersWithPayments() {
		super(new UninvoicedOrdersWithPaymentsOrderFilterForm());
		
		setTitle(I18n.i18n("UninvoicedOrdersWithPayments.Title", "Uninvoiced orders with payments"));
		// Checked once at construction, so the action exists only on forms opened while the
		// service is in use.
		if (OrganizationUnitSettings.getInstance().isBentralServiceInUse()) {
			getSuperTable().addTableAction(new CreateBentralOrdersWithPayments());
		}
	}
	
	private class CreateBentralOrdersWithPayments extends SuperTableAction {
		
		public CreateBentralOrdersWithPayments() {
			super(ActionGroup.EDIT, 
					I18n.actionI18n("UninvoicedOrdersWithPaymentsAction.AddFromBentral", "Add from Bentral", "", "Add new orders from Bentral."), 
					true);
			// The action needs the EDIT_DATA privilege.
			setPrivilege(Privilege.EDIT_DATA);
		}
		
		@Override
		public void performAction(ActionEvent e) {
			LongRunningTaskUtils.runTask(UninvoicedOrdersWithPayments.this, new LongRunningTask() {
				@Override public void run(ProgressCallBack progressCallBack) {
					progressCallBack.updateProgress(null);
					BentralReservationSystem.getInstance().createUpcomingOrdersWithPayment(progressCallBack);
				}
				@Override public String getTitle() { return I18n.i18n("UninvoicedOrdersWithPaymentsAction.OrderImport", "Orders with payments import"); }
				@Override public String getMajorText() { return I18n.i18n("UninvoicedOrdersWithPaymentsAction.OrderImport.Importing", "Importing data ..."); }
				@Override public String getMinorText() { return null; }
				@Override public boolean isMinorTextVisible() { return false; }
				// Runs after the import task ends: the message first, then a new search refreshes
				// the table.
				@Override public void performAfterCompletion() {
					MgOptionPane.showMessageDialog(
							UninvoicedOrdersWithPayments.this, 
							I18n.i18n("UninvoicedOrdersWithPaymentsAction.OrderImport.Done", "Import done!")
					);
					UninvoicedOrdersWithPayments.this.doSearch();
				}
			});
		}
	}
}
