/*
 * Unknown-status resolution that labels the outcome TOO OLD in the log; it otherwise behaves
 * exactly like UnknownStatusModifier.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common.modifier;

import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;

public class PaymentTooOldModifier extends UnknownStatusModifier {

    public PaymentTooOldModifier(TransitionalPaymentPlugin plugin) {
        super("TOO OLD", plugin);
    }
}
