/*
 * Issues a receipt by giving IssueReceiptProcess the form's session, order and table lines. After
 * an invoice is issued, two subclass hooks run in order. The invoice is then recorded as the last
 * issued document and "ReceiptIssued" is fired. The short constructor uses a dummy payment plugin,
 * a zero plugin amount and no selected payments.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import java.util.Collections;
import java.util.List;

import si.quasara.blagajna.common.cashregister.paymentplugin.DummyPaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPlugin;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.sale.DocumentType;

public abstract class TSSOFIssueReceiptProcess extends IssueReceiptProcess {
    private TouchScreenSalesOrderForm touchScreenSalesOrderForm;

    public TSSOFIssueReceiptProcess(TouchScreenSalesOrderForm touchScreenSalesOrderForm) {
        this(touchScreenSalesOrderForm, new DummyPaymentPlugin(), Money.ZERO, Collections.<PaymentMethodSelectionForm.MethodAndAmount> emptyList());
    }

    public TSSOFIssueReceiptProcess(TouchScreenSalesOrderForm touchScreenSalesOrderForm, PaymentPlugin paymentPlugin, Money paymentPluginAmount,
            List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments) {
        super(touchScreenSalesOrderForm, touchScreenSalesOrderForm.getSession(), touchScreenSalesOrderForm.getOrder(), paymentPlugin, paymentPluginAmount,
                selectedPayments);
        this.touchScreenSalesOrderForm = touchScreenSalesOrderForm;
    }

    @Override
    protected void updateOrder() {
        // The base update runs first, then the form writes its state as an invoice, then the
        // current user becomes the sales agent.
        super.updateOrder();
        touchScreenSalesOrderForm.updateOrder(DocumentType.INVOICE);
        getOrder().changeSalesAgentToCurrentUser();
    }

    @Override
    protected List<OrderLine> getOrderLines() {
        return touchScreenSalesOrderForm.getOrderLinesTable().getOrderLines();
    }

    @Override
    public final void execute() {
        super.execute();
        // When the base process issued no invoice, neither the hooks nor the action event run.
        if (!isInvoiceIssued()) {
            return;
        }
        performAfterReceiptPrinted();
        cleanupBeforeFiringAction();

        touchScreenSalesOrderForm.setLastIssuedDocument(getInvoice());
        touchScreenSalesOrderForm.fireActionPerformed("ReceiptIssued");
    }

    /**
     * These are empty hooks for subclasses. This one runs after printing;
     * cleanupBeforeFiringAction runs just before the action is fired.
     */
    protected void performAfterReceiptPrinted() {

    }

    protected void cleanupBeforeFiringAction() {

    }
}
