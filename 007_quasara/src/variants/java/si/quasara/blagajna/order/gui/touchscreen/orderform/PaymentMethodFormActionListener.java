/*
 * Handles the commands fired by the touch-screen order form's payment method dialog. On creation
 * it snapshots the order discount and every line discount. Choosing payment methods may apply a
 * method-specific order discount. Cancelling, or any unrecognised command, puts the snapshot back
 * if such a discount was applied. OK builds a receipt-issuing process whose hooks delegate to the
 * form's paymentMethodForm, with subclasses supplying the selected payments, the plugin amount and
 * the plugin. The paymentMethodForm field is shared state: it is nulled when the dialog closes,
 * and the handlers that read it rely on it being set while the dialog is open.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.card.plugin.CardPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPlugin;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.OrderLinesTable;
import si.quasara.common.gui.MgDialog;

abstract class PaymentMethodFormActionListener implements ActionListener {

    private final MgDialog dialog;
    private TouchScreenSalesOrderForm touchScreenSalesOrderForm;
    private DiscountsSnapshot initialDiscounts;
    /**
     * Set once a payment method's discount has been applied, so that closing or reverting knows
     * the snapshot must be put back.
     */
    private boolean orderDiscountAltered = false;

    public PaymentMethodFormActionListener(TouchScreenSalesOrderForm tssof, MgDialog dialog) {
        this.touchScreenSalesOrderForm = tssof;
        this.dialog = dialog;
        // Taken at construction, so it reflects the discounts from before any payment-method
        // discount is applied.
        initialDiscounts = new DiscountsSnapshot(tssof.getOrderLinesTable());
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        if ("OK".equals(e.getActionCommand())) {
            handleOk();
        }
        else if ("purchaserChanged".equals(e.getActionCommand())) {
            handlePurchaserChanged();
        }
        else if ("PaymentMethodChanged".equals(e.getActionCommand())) {
            handlePaymentMethodChanged();
        }
        else {
            // Any command other than the three above, such as a cancel, closes the dialog and
            // detaches the form from the plugins.
            handleOtherAction();
        }
    }
    
    private void handleOtherAction() {
        dialog.dispose();
        touchScreenSalesOrderForm.setPosPaymentFormToPlugins(null);
        touchScreenSalesOrderForm.paymentMethodForm = null;
        if (orderDiscountAltered) {
            restoreInitialDiscounts();
        }
    }
    
    private void restoreInitialDiscounts() {
        OrderLinesTable orderLinesTable = touchScreenSalesOrderForm.getOrderLinesTable();
        orderLinesTable.setOrderDiscount(initialDiscounts.getOrderDiscount());
        List<OrderLine> orderLines = orderLinesTable.getOrderLines();
        // Discounts are put back by position: line i gets the i-th discount from the snapshot.
        // This relies on the line list keeping the order and size it had when the dialog opened.
        for (int i = 0; i < orderLines.size(); i++) {
            orderLines.get(i).setDiscount(initialDiscounts.getOrderLineDiscount(i));
        }
    }

    private void handlePurchaserChanged() {
        touchScreenSalesOrderForm.setPurchaserAndDeliveryReceiver(
                touchScreenSalesOrderForm.paymentMethodForm.getPurchaser(), 
                touchScreenSalesOrderForm.paymentMethodForm.getDeliveryReceiver(),
                true);
        // The dialog total is refreshed from the form after the new purchaser and delivery
        // receiver are applied.
        touchScreenSalesOrderForm.paymentMethodForm.updateTotal(
                touchScreenSalesOrderForm.getTotal()
        );
    }
    
    private void handleOk() {
        PaymentPlugin paymentPlugin = getPaymentPlugin();
        // A card plugin is given the form and builds its order-lines footer before the receipt
        // process is created.
        if (paymentPlugin instanceof CardPlugin) {
            ((CardPlugin)paymentPlugin).setTouchScreenSalesOrderForm(touchScreenSalesOrderForm);
            ((CardPlugin)paymentPlugin).createOrderLinesTableFooter(true);
        }
        // The plugin, its amount and the selected payments come from the subclass, and each is
        // read once before the process runs.
        final Money paymentPluginAmount = getPaymentPluginAmount();
        final List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments = getSelectedPayments();
        // Each receipt-process hook is routed to the open payment method form. Cleanup closes the
        // dialog and clears both the form reference and the plugin link. After printing, the form
        // prints points when needed.
        TSSOFIssueReceiptProcess issueReceiptProcess = new TSSOFIssueReceiptProcess(
                this.touchScreenSalesOrderForm, paymentPlugin, paymentPluginAmount, selectedPayments) {
            @Override
            protected void handleSpecialPaymentMethods(SalesOrder order) {
                touchScreenSalesOrderForm.paymentMethodForm.handleChargeByPurchasePricePaymentMethods(order);
            }

            @Override
            protected void validateSpecialPaymentMethods() {
                touchScreenSalesOrderForm.paymentMethodForm.validateSpecialPaymentMethods();
            }

            @Override
            protected void addPayments() {
                touchScreenSalesOrderForm.paymentMethodForm.updateData(getInvoice());
            }

            @Override
            public Boolean isPrintA4() {
                return touchScreenSalesOrderForm.paymentMethodForm.isPrintA4ReceiptSelected();
            }

            @Override
            protected void cleanupBeforeFiringAction() {
                super.cleanupBeforeFiringAction();
                dialog.dispose();
                touchScreenSalesOrderForm.paymentMethodForm = null;
                touchScreenSalesOrderForm.setPosPaymentFormToPlugins(null);
            }
            
            @Override
            protected void performAfterReceiptPrinted() {
                super.performAfterReceiptPrinted();
                touchScreenSalesOrderForm.printPointsIfNecessary();
            }
        };
        issueReceiptProcess.execute();
    }

    protected abstract List<PaymentMethodSelectionForm.MethodAndAmount> getSelectedPayments();

    protected abstract Money getPaymentPluginAmount();

    protected abstract PaymentPlugin getPaymentPlugin();

    private void handlePaymentMethodChanged() {
        // za izbrana plačilna sredstva apliciraj popust, če ga plačilno sredstvo podaja
        Discount discount = touchScreenSalesOrderForm.paymentMethodForm.getDiscountForSelectedPaymentMethods();
        // A null or zero discount puts back the discounts present when the dialog opened if an
        // earlier method altered them. A later method with a discount replaces the order discount again.
        if (discount != null && !discount.isZero()) {
            touchScreenSalesOrderForm.setOrderDiscount(discount, false, false);
            orderDiscountAltered = true;
        }
        else if (orderDiscountAltered) {
            restoreInitialDiscounts();
            orderDiscountAltered = false;
        }
        // The total is read from the order lines table so that it reflects the discount just
        // applied or restored.
        touchScreenSalesOrderForm.paymentMethodForm.updateTotal(
                touchScreenSalesOrderForm.getOrderLinesTable().getTotal());
    }
    
    /**
     * Holds the order discount, plus one discount per order line in table order, as read when the
     * snapshot was built. The list index matches the line index.
     */
    private class DiscountsSnapshot {
        private Discount orderDiscount;
        private List<Discount> orderLineDiscounts = new ArrayList<>();
        
        public DiscountsSnapshot(OrderLinesTable orderLinesTable) {
            this.orderDiscount = orderLinesTable.getOrderDiscount();
            for (OrderLine orderLine : orderLinesTable.getOrderLines()) {
                orderLineDiscounts.add(orderLine.getDiscount());
            }
        }

        public Discount getOrderDiscount() {
            return orderDiscount;
        }

        public Discount getOrderLineDiscount(int index) {
            return orderLineDiscounts.get(index);    
        }
    }
}
