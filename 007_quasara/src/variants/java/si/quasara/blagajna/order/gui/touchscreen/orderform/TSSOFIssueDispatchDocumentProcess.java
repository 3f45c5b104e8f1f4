/*
 * Adapts the dispatch-document issuing process to the touch-screen sales order form. It runs on
 * the form's session and order and updates the order as a dispatch document. At start it blocks
 * the application and checks dispatch allowances. At the end it prints the document and
 * preparation events, records it as the form's last issued document and notifies the form's
 * listeners.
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

    public TSSOFIssueDispatchDocumentProcess(
            TouchScreenSalesOrderForm touchScreenSalesOrderForm,
            boolean closeOrder) {
        super(touchScreenSalesOrderForm.getSession(), 
                touchScreenSalesOrderForm.getOrder(), closeOrder);
        this.parent = touchScreenSalesOrderForm;
        this.touchScreenSalesOrderForm = touchScreenSalesOrderForm;
    }

    @Override
    protected void updateOrder() {
        touchScreenSalesOrderForm.updateOrder(DocumentType.DISPATCH_DOCUMENT);
    }

    @Override
    protected void performAtStart() {
        ApplicationBlockedDialog.showFullyBlocked(parent);
        // The allowance is checked after the application has been blocked.
        checkAllowance();
    }

    @Override
    protected void performAtEnd() {
        OrderPrintUtils.printDocumentInPOSMode(parent, getDispatchDocument());
        OrderPreparationPrintUtils.printPreparationEvents(getOrder());
        touchScreenSalesOrderForm.setLastIssuedDocument(getDispatchDocument());
        touchScreenSalesOrderForm.fireActionPerformed("DispatchDocumentIssued");
    }

    /**
     * Left empty: nothing runs before commit.
     */
    @Override
    protected void performBeforeCommit() {
    }

    private void checkAllowance() {
        // The delivery receiver and the purchaser, each when set, are checked against the same
        // full order total.
        if (touchScreenSalesOrderForm.getDeliveryReceiver() != null) {
            touchScreenSalesOrderForm.getDeliveryReceiver().getParty()
                    .assertPartyHasEnoughDispatchAllowance(touchScreenSalesOrderForm.getTotal().getAmount());
        }
        if (touchScreenSalesOrderForm.getPurchaser() != null) {
            touchScreenSalesOrderForm.getPurchaser().getParty()
                .assertPartyHasEnoughDispatchAllowance(touchScreenSalesOrderForm.getTotal().getAmount());
        }
    }
}
