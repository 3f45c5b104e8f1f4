package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel;

import java.util.Collection;

import si.quasara.blagajna.order.data.Payment;

/**
 * Decides which payments of a document are sent to Protel: pending payments and payments without
 * an amount are left out, for a close and for its cancellation alike.
 */
class PaymentValidator {

	PaymentValidator(Collection<Payment> payments, boolean cancellation) {
	}

	boolean isValidPayment(Payment payment) {
		return !payment.isPending() && !payment.getMoneyPaidInOrderCurrency().isZero();
	}
}
