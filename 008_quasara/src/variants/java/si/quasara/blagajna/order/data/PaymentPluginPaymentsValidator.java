/*
 * Checks a fixed collection of payments, given at construction, before a document is voided or
 * edited, and stops at the first payment that blocks the action by throwing a UserException.
 * Voiding is blocked while an electronic payment is in progress or its status is unknown. Editing
 * is blocked by any payment whose method type is not editable.
 */
package si.quasara.blagajna.order.data;

import java.util.Collection;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.PaymentPluginMethodCodeHelper;
import si.quasara.blagajna.sale.data.PaymentMethodType;
import si.quasara.common.UserException;

public class PaymentPluginPaymentsValidator {

    private Collection<Payment> existingPayments;

    public PaymentPluginPaymentsValidator(Collection<Payment> existingPayments) {
        this.existingPayments = existingPayments;
    }

    /**
     * A payment whose method code is a transition or unknown-status code always throws. Only the
     * message depends on where it started: a payment from another workstation names that
     * workstation, and one from this workstation just asks the user to wait.
     */
    public void validateVoidable() {
        for (Payment payment : existingPayments) {
            String code = payment.getPaymentMethod().getCode();
            if (PaymentPluginMethodCodeHelper.getInstance().isPluginTransitionCode(code)
                    || PaymentPluginMethodCodeHelper.getInstance().isStatusUnknownCode(code)) {

                if (!payment.getWorkstation().equals(Workstation.currentWorkstation())) {
                    throw new UserException(I18n.i18n("PaymentMethodSelectionForm.PendingPaymentError", "Electronic payment initialized on other workstation is pending.\nPlease wait or complete your action on workstation {0}.",
                            payment.getWorkstation().getName()));
                }

                throw new UserException(I18n.i18n("PaymentMethodSelectionForm.PendingPaymentErrorSameWorkstation", "Electronic payment in progress.\nPlease wait until completed."));
            }
        }
    }

    /**
     * A payment whose method has no type is skipped and never blocks editing.
     */
    public void validateEditable() {
        for (Payment payment : existingPayments) {
            PaymentMethodType type = payment.getPaymentMethod().getType();
            if (type == null) {
                continue;
            }

            if (!type.isEditable()) {
                throw new UserException(I18n.i18n("PaymentMethodSelectionForm.MethodNotEditable",
                        "Payment with method {0} can not be altered.\nVoid document and create new one.",
                        payment.getPaymentMethod().getName()));
            }
        }
    }
}
