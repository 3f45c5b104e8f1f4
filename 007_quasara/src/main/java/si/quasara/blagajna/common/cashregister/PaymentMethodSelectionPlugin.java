/*
 * Hook for the payment-method selection form: it receives that form, supplies a card reader
 * listener for it, and handles a method chosen for an order.
 */
package si.quasara.blagajna.common.cashregister;

import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.sale.data.PaymentMethod;

public interface PaymentMethodSelectionPlugin {

	void setPosPaymentForm(PaymentMethodSelectionForm paymentMethodSelectionForm);

	CardReaderListener getPaymentMethodSelectionFormCardReaderListener();

	boolean handlePaymentMethodSelection(Order order, PaymentMethod paymentMethod);

}
