/*
 * Reacts to commands from the payment method dialog. OK runs the receipt-issuing process, with
 * hooks that delegate to the form's paymentMethodForm. Cancel disposes the dialog and clears the
 * payment form from the plugins and the form. Any unrecognised command does the same and also
 * clears the order lines' discounts. Purchaser and payment method changes update the sales form
 * and push a new total back into the dialog; these paths expect paymentMethodForm to still be set.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.common.gui.MgDialog;

class PaymentMethodFormActionListener implements ActionListener {

	private final MgDialog dialog;
	private TouchScreenSalesOrderForm touchScreenSalesOrderForm;

	public PaymentMethodFormActionListener(
			TouchScreenSalesOrderForm touchScreenSalesOrderForm,
			MgDialog dialog) {
		this.touchScreenSalesOrderForm = touchScreenSalesOrderForm;
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if ("OK".equals(e.getActionCommand())) {
			handleOk();
		} else if ("purchaserChanged".equals(e.getActionCommand())) {
			handlePurchaserChanged();
		} else if ("PaymentMethodChanged".equals(e.getActionCommand())) {
			handlePaymentMethodChanged();
		} else if ("Cancel".equals(e.getActionCommand())) {
			handleActionCancelled();
		} else {
			handleOtherAction();
		}
	}

	private void handleActionCancelled() {
		dialog.dispose();
		touchScreenSalesOrderForm.setPosPaymentFormToPlugins(null);
		touchScreenSalesOrderForm.paymentMethodForm = null;
	}

	/**
	 * Unlike Cancel, this path also removes discounts from the order lines, such as those applied
	 * by handlePaymentMethodChanged.
	 */
	private void handleOtherAction() {
		handleActionCancelled();
		touchScreenSalesOrderForm.getOrderLinesTable().clearDiscounts();
	}

	private void handlePurchaserChanged() {
		touchScreenSalesOrderForm.setPurchaserAndDeliveryReceiver
				(touchScreenSalesOrderForm.paymentMethodForm.getPurchaser(),
						touchScreenSalesOrderForm.paymentMethodForm.getDeliveryReceiver(),
						true);
		touchScreenSalesOrderForm.paymentMethodForm.updateTotal(touchScreenSalesOrderForm.getTotal());
	}

	private void handleOk() {
		// Each hook of the issuing process reads its payment data from the open payment method
		// form.
		new TSSOFIssueReceiptProcess(touchScreenSalesOrderForm) {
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
				// The base cleanup runs first; the dialog is then closed and the payment form
				// reference is cleared from both the sales form and the plugins, as on cancel.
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
		}.execute();
	}

	private void handlePaymentMethodChanged() {
		Discount discount = touchScreenSalesOrderForm.paymentMethodForm.getDiscountForSelectedPaymentMethods();
		// Only a non-zero discount tied to the selected payment methods replaces the order
		// discount; otherwise the order discount is left as it is, and only the total is
		// refreshed.
		if(discount != null && !discount.isZero()) {
			touchScreenSalesOrderForm.setOrderDiscount(discount, false, false);
		}
		touchScreenSalesOrderForm.paymentMethodForm.updateTotal(touchScreenSalesOrderForm.getOrderLinesTable().getTotal());
	}

}
