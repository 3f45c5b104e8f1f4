/*
 * Turns a GoCrypto payment status response into at most one call on the payment callback. Closed,
 * cancelled, failed and invalid payments go to onCanceled, and opened, in-payment and processing
 * payments go to onPending. PAID goes to onSuccess and REFUND goes to onVoided, both passing the
 * response's payment ID. The user-facing messages are fixed Slovenian strings.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.gocrypto;

import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTaskCallback;
import si.quasara.gocrypto.dto.PaymentStatus;
import si.quasara.gocrypto.dto.PaymentStatusResponse;

public class GoCryptoPaymentStatusResolver {

    private PaymentPluginTaskCallback callback;

    public GoCryptoPaymentStatusResolver(PaymentPluginTaskCallback callback) {
        this.callback = callback;
    }

    /**
     * The response and its status must be non-null, because a switch on a null enum throws
     * NullPointerException.
     */
    public void resolve(PaymentStatusResponse response) {
        final PaymentStatus status = response.getStatus();
        switch (status) {
            case AUTO_CLOSED:
                callback.onCanceled("Plačilo je bilo zaprto po preteku časa.");
                break;

            case CANCELLED:
                callback.onCanceled("Plačilo je bilo preklicano.");
                break;

            case FAILED:
                callback.onCanceled("Pri izvajanju plačila je prišlo do napake.\nPlačilo ni bilo uspešno.");
                break;

            case IN_PAYMENT:
                callback.onPending("Plačilo v izvajanju...");
                break;

            case NOT_VALID:
                callback.onCanceled("Plačilo ne obstaja!");
                break;

            case OPENED:
                callback.onPending("Plačilo je odprto.");
                break;

            case PAID:
                callback.onSuccess("Plačilo je bilo uspešno izvedeno.", response.getPaymentId(), null);
                break;

            case PROCESSING:
                callback.onPending("Plačilo se izvaja.");
                break;

            case REFUND:
                callback.onVoided("Plačilo je bilo povrnjeno.", response.getPaymentId(), null);
                break;

            // Any status not listed above leaves the callback untouched.
            default:
                // Nothing to do now
        }
    }
}
