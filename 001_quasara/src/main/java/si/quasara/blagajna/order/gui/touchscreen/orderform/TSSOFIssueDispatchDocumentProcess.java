/*
 * Issues a dispatch document for the touch-screen sales order form, filling in the hooks of the
 * general dispatch process. At the start it shows a full application block and checks the dispatch
 * allowance of the parties. The order is updated as a dispatch document. If a document was
 * created, the end hook prints it and the order's preparation events, records it as the form's
 * last issued document and fires "DispatchDocumentIssued".
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import javax.swing.JComponent;

import si.quasara.blagajna.common.mainwindow.ApplicationBlockedDialog;
import si.quasara.blagajna.order.OrderPreparationPrintUtils;
import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.sale.DocumentType;

public class TSSOFIssueDispatchDocumentProcess extends IssueDispatchDocumentProcess {

    private TouchScreenSalesOrderForm touchScreenSalesOrderForm;
    private JComponent parent;

    public TSSOFIssueDispatchDocumentProcess(TouchScreenSalesOrderForm touchScreenSalesOrderForm,
                                             boolean closeOrder) {
        super(touchScreenSalesOrderForm.getSession(), touchScreenSalesOrderForm.getOrder(), closeOrder);
        this.parent = touchScreenSalesOrderForm;
        this.touchScreenSalesOrderForm = touchScreenSalesOrderForm;
    }

    @Override
    protected void updateOrder() {
        touchScreenSalesOrderForm.updateOrder(DocumentType.DISPATCH_DOCUMENT);
    }

    @Override
    protected void performAtStart() {
        // The blocking dialog is shown before the allowance check runs.
        ApplicationBlockedDialog.showFullyBlocked(parent);
        checkAllowance();
    }

    @Override
    protected void performAtEnd() {
        // If no document was created, nothing is printed and no event is fired.
        if (getDispatchDocument() == null) {
            return;
        }
        OrderPrintUtils.printDocumentInPOSMode(parent, getDispatchDocument());
        OrderPreparationPrintUtils.printPreparationEvents(getOrder());
        touchScreenSalesOrderForm.setLastIssuedDocument(getDispatchDocument());
        // Fired last, after the document is recorded on the form, so listeners can read it.
        touchScreenSalesOrderForm.fireActionPerformed("DispatchDocumentIssued");
    }

    @Override
    protected void performBeforeCommit() {
    }

    /**
     * The delivery receiver and the purchaser are each checked against the full order total, and a
     * null one is skipped. Example: with a total of 120 and both set, each party must allow 120.
     */
    private void checkAllowance() {
        if (touchScreenSalesOrderForm.getDeliveryReceiver() != null)
            touchScreenSalesOrderForm.getDeliveryReceiver().getParty()
                    .assertPartyHasEnoughDispatchAllowance(touchScreenSalesOrderForm.getTotal().getAmount());
        if (touchScreenSalesOrderForm.getPurchaser() != null)
            touchScreenSalesOrderForm.getPurchaser().getParty()
                    .assertPartyHasEnoughDispatchAllowance(touchScreenSalesOrderForm.getTotal().getAmount());
    }
}
