/*
 * Guards point-of-sale actions against what the current workstation allows. Each check reads
 * Workstation.currentWorkstation() and throws a localized UserException when the action is not
 * allowed there, and returns normally otherwise. One shared, lazily created instance serves all
 * callers.
 */
package si.quasara.blagajna.order;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.common.UserException;

public class WorkstationValidator {
	private static WorkstationValidator instance;
	
	private WorkstationValidator() {
	}
	
	public static WorkstationValidator getInstance() {
		// The instance is created on the first call and reused after that; the private constructor
		// keeps other code from creating more.
		if (instance == null) {
			instance = new WorkstationValidator();
		}
		return instance;
	}
	
	public void validateIfCanIssueReceipt() {
		if (!Workstation.currentWorkstation().isReceiptIssuePossible()) {
			throw new UserException(I18n.i18n("IssueReceiptProcess.ReceiptIssueNotPossibleOnThisWorkstation", "You can not issue receipt on this workstation type.\nIf you desire to do so, please consider workstation type change."));
		}
	}
	
	public void validateDprPossible(Invoice invoice) {
		boolean fiscalInvoice = invoice.isFiscalInvoice();
		boolean dprEnabled = Workstation.currentWorkstation().isDprEnabled();
		
		// A void is allowed only when the invoice's fiscal state matches the workstation's DPR
		// setting: a fiscal invoice needs DPR enabled, and a non-fiscal one needs it disabled.
		if (fiscalInvoice && !dprEnabled) {
			throw new UserException(I18n.i18n("IssueReceiptProcess.CanNotVoidFiscalisedInvoiceOnThisWorkstation", "You can not void fiscalised receipt on current workstation.\nIf you desire to do so, please use different workstation."));
		}
		if (!fiscalInvoice && dprEnabled) {
			throw new UserException(I18n.i18n("IssueReceiptProcess.CanNotVoidNotFiscalisedInvoiceOnThisWorkstation", "You can not void receipt that is not fiscalised on this workstation.\nIf you desire to do so, please use different workstation."));
		}
	}
	
	public void checkIfSameOrgUnit(Invoice invoice) {
	}
}
