/*
 * A table action in the edit group, labelled through I18n keys with English fallbacks. Performing
 * it only hands off to a private helper, which raises a UserException whose message points the
 * user to the Manager menu.
 */
package si.quasara.blagajna.order.gui;

import java.awt.event.ActionEvent;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.common.UserException;

class EnterPaymentAndIssueGroupInvoiceAction  extends SuperTableAction {

	public EnterPaymentAndIssueGroupInvoiceAction() {
		super(ActionGroup.EDIT, 
				I18n.actionI18n("GroupInvoicesForm.EnterPaymentAction", "Enter Payment", "",
						"Enter Payment"), true, false, true);
	}

	@Override
	public void performAction(ActionEvent e) {
		enterPaymentAndIssueGroupInvoice();
	}
	
	private void enterPaymentAndIssueGroupInvoice() {
		throw new UserException("Feature is not implemented yet. " +
				"You can perform this action in Manager menu.");
	}
}
