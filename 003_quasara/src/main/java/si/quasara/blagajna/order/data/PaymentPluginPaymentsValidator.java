/*
 * Checks an order's existing payments before they are voided or edited, throwing a UserException
 * with a localized message when a rule is broken and returning quietly otherwise. Both checks walk
 * the payments in the collection's iteration order and stop at the first payment that decides the
 * outcome, so the order of the collection can change the result.
 */
package si.quasara.blagajna.order.data;

import java.util.Collection;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.PaymentPluginMethodCodeHelper;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.PaymentMethodType;
import si.quasara.common.UserException;

public class PaymentPluginPaymentsValidator {
	private Collection<Payment> existingPayments;

	public PaymentPluginPaymentsValidator(Collection<Payment> existingPayments) {
		this.existingPayments = existingPayments;
	}

	/**
	 * Only payments whose method code the helper reports as a plugin transition or status-unknown
	 * code matter. For the first such payment, an Edavki-bon transitional code made on the current
	 * workstation returns at once and skips all later payments; a payment from another workstation
	 * throws the pending error naming that workstation; any other throws the in-progress error.
	 */
	public void validateVoidable() {
		for (Payment payment : existingPayments) {
			String code = payment.getPaymentMethod().getCode();
			PaymentPluginMethodCodeHelper helper = PaymentPluginMethodCodeHelper.getInstance();
			if (helper.isPluginTransitionCode(code) || helper.isStatusUnknownCode(code)) {
				boolean isSameWorkstation = payment.getWorkstation().equals(Workstation.currentWorkstation());
				if (helper.isEdavkiBonTransitionalCode(code) && isSameWorkstation) {
					return;
				}
				if (!isSameWorkstation) {
					throw new UserException(I18n.i18n("PaymentMethodSelectionForm.PendingPaymentError",
							"Electronic payment initialized on other workstation is pending.\n" +
									"Please wait or complete your action on workstation {0}.",
							payment.getWorkstation().getName()));
				} else {
					throw new UserException(I18n.i18n("PaymentMethodSelectionForm.PendingPaymentErrorSameWorkstation",
							"Electronic payment in progress.\n" +
									"Please wait until completed."));
				}
			}
		}
	}

	/**
	 * Returns at the first payment with an Edavki-bon transitional code, even if a later payment
	 * is not editable; otherwise throws for the first payment whose method type is set and not
	 * editable. A null type counts as editable.
	 */
	public void validateEditable() {
		for (Payment payment : existingPayments) {
			PaymentMethod paymentMethod = payment.getPaymentMethod();
			if (PaymentPluginMethodCodeHelper.getInstance().isEdavkiBonTransitionalCode(paymentMethod.getCode())) {
				return;
			}
			PaymentMethodType type = paymentMethod.getType();
			if (type != null && !type.isEditable()) {
				throw new UserException(I18n.i18n("PaymentMethodSelectionForm.MethodNotEditable",
						"Payment with method {0} can not be altered.\n" +
								"Void document and create new one.", paymentMethod.getName()));
			}
		}
	}
}
