/*
 * Unknown-status resolution whose log line labels the outcome STATUS UNKNOWN; all of its behaviour
 * comes from UnknownStatusModifier.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common.modifier;

import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;

public class PaymentStatusUnknownModifier extends UnknownStatusModifier {

    public PaymentStatusUnknownModifier(TransitionalPaymentPlugin plugin) {
        super("STATUS UNKNOWN", plugin);
    }
}
