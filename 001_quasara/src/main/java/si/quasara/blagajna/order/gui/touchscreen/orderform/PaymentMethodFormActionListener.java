/*
 * Turns the actions of the payment-method dialog into changes on the touch-screen sales order
 * form. The action command picks one of four paths: confirm, purchaser change, payment-method
 * change, or anything else, which closes the dialog. A snapshot of the order and line discounts is
 * taken when the listener is built. A payment-method discount is applied over those discounts and
 * undone from the snapshot when it no longer applies or the dialog is closed. On confirm, a
 * receipt-issuing process runs whose hooks read the form's payment method form. Subclasses supply
 * the payment plugin, its amount and the selected payments.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import si.quasara.blagajna.card.plugin.CardPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPlugin;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.OrderLinesTable;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.gui.MgDialog;

abstract class PaymentMethodFormActionListener implements ActionListener {

    private final MgDialog dialog;
    private TouchScreenSalesOrderForm touchScreenSalesOrderForm;
    /**
     * Taken once, in the constructor, so it holds the discounts from before the dialog changed
     * anything. Restoring matches lines by index, so the order must not have gained lines since
     * then, or the list lookup throws.
     */
    private DiscountsSnapshot initialDiscounts;
    /**
     * True while a non-zero payment-method discount is applied over the snapshot. It tells a later
     * method change or a close whether the snapshot must be put back.
     */
    private boolean orderDiscountAltered = false;

    public PaymentMethodFormActionListener(TouchScreenSalesOrderForm touchScreenSalesOrderForm,
                                           MgDialog dialog) {
        this.touchScreenSalesOrderForm = touchScreenSalesOrderForm;
        this.dialog = dialog;
        this.initialDiscounts = new DiscountsSnapshot(touchScreenSalesOrderForm.getOrderLinesTable());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The literal is the receiver of equals, so a null command is safe and falls through to
        // the last branch.
        if ("OK".equals(e.getActionCommand())) {
            handleOk();
        } else if ("purchaserChanged".equals(e.getActionCommand())) {
            handlePurchaserChanged();
        } else if ("PaymentMethodChanged".equals(e.getActionCommand())) {
            handlePaymentMethodChanged();
        } else {
            // Every command not matched above, null included, closes the dialog without issuing
            // anything.
            handleOtherAction();
        }
    }

    private void handleOtherAction() {
        dialog.dispose();
        // Plugins and the form both drop their reference to the payment form, so no later event
        // reaches a disposed dialog.
        touchScreenSalesOrderForm.setPosPaymentFormToPlugins(null);
        touchScreenSalesOrderForm.paymentMethodForm = null;
        if (orderDiscountAltered) {
            restoreInitialDiscounts();
        }
    }

    /**
     * Gives line i the discount the snapshot held for line i, then puts back the order discount.
     * For example, lines with 0%, 10% and 0% that were all set to 5% get 0%, 10% and 0% again.
     */
    private void restoreInitialDiscounts() {
        OrderLinesTable orderLinesTable = touchScreenSalesOrderForm.getOrderLinesTable();
        List<OrderLine> orderLines = orderLinesTable.getOrderLines();
        for (int i = 0; i < orderLines.size(); i++) {
            orderLines.get(i).setDiscount(initialDiscounts.getOrderLineDiscount(i));
        }
        // Set last, as clearDiscounts does, so the table's total is counted from the restored lines.
        orderLinesTable.setOrderDiscount(initialDiscounts.getOrderDiscount());
    }

    /**
     * Copies purchaser and delivery receiver from the dialog into the order form. The dialog then
     * shows the form's total as it stands after that change.
     */
    private void handlePurchaserChanged() {
        touchScreenSalesOrderForm.setPurchaserAndDeliveryReceiver(
                touchScreenSalesOrderForm.paymentMethodForm.getPurchaser(),
                touchScreenSalesOrderForm.paymentMethodForm.getDeliveryReceiver(),
                true);
        touchScreenSalesOrderForm.paymentMethodForm.updateTotal(touchScreenSalesOrderForm.getTotal());
    }

    /**
     * Plugin, amount and selected payments are read once, in that order, before the process is
     * built.
     */
    private void handleOk() {
        PaymentPlugin paymentPlugin = getPaymentPlugin();
        // A card plugin is given the form before its footer is created. The footer is therefore
        // built before the plugin amount is read.
        if (paymentPlugin instanceof CardPlugin) {
            ((CardPlugin) paymentPlugin).setTouchScreenSalesOrderForm(touchScreenSalesOrderForm);
            ((CardPlugin) paymentPlugin).createOrderLinesTableFooter(true);
        }
        Money paymentPluginAmount = getPaymentPluginAmount();
        List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments = getSelectedPayments();

        // Each hook reads paymentMethodForm when it runs. Hooks that run after
        // cleanupBeforeFiringAction find it null, because that hook clears it.
        new TSSOFIssueReceiptProcess(touchScreenSalesOrderForm, paymentPlugin,
                paymentPluginAmount, selectedPayments) {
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
            protected boolean shouldPrintReceipt(Party purchaser,
                                                 JComponent parent) {
                // With the checkbox off, the && skips the superclass check and no receipt is
                // printed.
                return touchScreenSalesOrderForm.paymentMethodForm.isPrintReceiptSelected()
                        && super.shouldPrintReceipt(purchaser, parent);
            }

            @Override
            public Boolean isPrintA4() {
                return touchScreenSalesOrderForm.paymentMethodForm.isPrintA4ReceiptSelected();
            }

            @Override
            protected void cleanupBeforeFiringAction() {
                // The superclass cleanup runs first, and only then are the dialog and the plugin
                // links released.
                super.cleanupBeforeFiringAction();
                dialog.dispose();
                touchScreenSalesOrderForm.paymentMethodForm = null;
                touchScreenSalesOrderForm.setPosPaymentFormToPlugins(null);
            }

            @Override
            protected void performAfterReceiptPrinted() {
                super.performAfterReceiptPrinted();
                // Points are printed only after the receipt, through the superclass step.
                touchScreenSalesOrderForm.printPointsIfNecessary();
            }
        }.execute();
    }

    protected abstract List<PaymentMethodSelectionForm.MethodAndAmount> getSelectedPayments();

    protected abstract Money getPaymentPluginAmount();

    protected abstract PaymentPlugin getPaymentPlugin();

    /**
     * Example: with no order discount, picking a method worth 5% sets that order discount and the
     * flag. Switching to a method with no discount restores the snapshot and clears the flag.
     * Either way the dialog total is taken from the order lines table afterwards.
     */
    private void handlePaymentMethodChanged() {
        Discount discount = touchScreenSalesOrderForm.paymentMethodForm.getDiscountForSelectedPaymentMethods();
        // A null or zero discount puts back the initial discounts if a payment-method discount was
        // applied earlier, and clears the flag.
        if (discount != null && !discount.isZero()) {
            touchScreenSalesOrderForm.setOrderDiscount(discount, false, false);
            orderDiscountAltered = true;
        } else if (orderDiscountAltered) {
            restoreInitialDiscounts();
            orderDiscountAltered = false;
        }
        touchScreenSalesOrderForm.paymentMethodForm.updateTotal(touchScreenSalesOrderForm.getOrderLinesTable().getTotal());
    }

    /**
     * Holds the discount objects the table returned when the snapshot was made: one for the order
     * and one for each line, in table order.
     */
    private class DiscountsSnapshot {

        private Discount orderDiscount;
        /**
         * Entry i belongs to the order line at index i when the snapshot was taken.
         */
        private List<Discount> orderLineDiscounts = new ArrayList<>();

        public DiscountsSnapshot(OrderLinesTable orderLinesTable) {
            orderDiscount = orderLinesTable.getOrderDiscount();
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
