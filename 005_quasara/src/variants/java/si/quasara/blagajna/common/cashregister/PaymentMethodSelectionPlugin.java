/*
 * Contract for a variant that joins payment method selection: it receives the selection form,
 * supplies card reader and barcode scanner listeners for it, and returns a boolean for a given
 * order and chosen payment method.
 */
package si.quasara.blagajna.common.cashregister;

import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.sale.data.PaymentMethod;

public interface PaymentMethodSelectionPlugin {

	void setPosPaymentForm(PaymentMethodSelectionForm form);

	CardReaderListener getPaymentMethodSelectionFormCardReaderListener();

	BarcodeScannerListener getPaymentMethodSelectionFormBarcodeScanerListener();

	boolean handlePaymentMethodSelection(Order order, PaymentMethod paymentMethod);
}
