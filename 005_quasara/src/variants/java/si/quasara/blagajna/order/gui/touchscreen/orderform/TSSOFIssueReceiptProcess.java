/*
 * Receipt-issuing process for the touch-screen sales form, built on IssueReceiptProcess with the
 * form's session and order. It adds the form's invoice-type order update and the change of sales
 * agent to the base update. After the base run it calls two subclass hooks, then records the
 * invoice as the last document issued and fires "ReceiptIssued".
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import si.quasara.blagajna.sale.DocumentType;

public abstract class TSSOFIssueReceiptProcess extends IssueReceiptProcess {

	private TouchScreenSalesOrderForm touchScreenSalesOrderForm;

	public TSSOFIssueReceiptProcess(TouchScreenSalesOrderForm touchScreenSalesOrderForm) {
		super(touchScreenSalesOrderForm, touchScreenSalesOrderForm.getSession(), touchScreenSalesOrderForm.getOrder());
		this.touchScreenSalesOrderForm = touchScreenSalesOrderForm;
	}

	@Override
	protected void updateOrder() {
		super.updateOrder();
		touchScreenSalesOrderForm.updateOrder(DocumentType.INVOICE);
		getOrder().changeSalesAgentToCurrentUser();
	}

	@Override
	public final void execute() {
		super.execute();

		performAfterReceiptPrinted();

		cleanupBeforeFiringAction();

		touchScreenSalesOrderForm.setLastIssuedDocument(getInvoice());
		touchScreenSalesOrderForm.fireActionPerformed("ReceiptIssued");
	}

	protected void performAfterReceiptPrinted() {
	}

	/**
	 * Perform cleanup before firing "ReceiptIssued" event.
	 */
	protected void cleanupBeforeFiringAction() {
	}
}
