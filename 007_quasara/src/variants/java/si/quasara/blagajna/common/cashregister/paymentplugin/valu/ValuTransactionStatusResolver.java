/*
 * Maps a polled StatusResponse to the matching PaymentPluginTaskCallback event, each with a
 * Slovenian message. AbstractValuTransactionTask creates one resolver per task, bound to that
 * task's callback.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.valu;

import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTaskCallback;
import si.quasara.moneta.data.StatusResponse;
import si.quasara.moneta.data.TransactionStatus;

public class ValuTransactionStatusResolver {

    private PaymentPluginTaskCallback callback;

    public ValuTransactionStatusResolver(PaymentPluginTaskCallback callback) {
        this.callback = callback;
    }

    /**
     * Only FINISHED and REVERSED forward the service transaction id. PROBLEMATIC and INVALID_STATE
     * both go to onException, FAILED goes to onTransactionFailedOnService, and CANCELLED and
     * EXPIRED go to onCanceled. Statuses without a case, such as CONFIRMED, EXPIRED_FAILED and
     * LOYALTY_ON, are reported as pending with the enum name as the message.
     */
    public void resolve(StatusResponse status) {
        TransactionStatus transStatus = status.getStatus();
        switch (transStatus) {
            case IN_PROGRESS:
                callback.onPending("Transakcija je v obdelavi.");
                break;
            case WAITING_FOR_APPROVAL:
                callback.onPending("Čakam na potrditev.");
                break;
            case CREATED:
                callback.onPending("Čakam na potrditev.");
                break;
            case FINISHED:
                callback.onSuccess("Transakcija je uspela.", status.getTransactionId());
                break;
            case PROBLEMATIC:
                callback.onException("Med transakcijo je prišlo do napake.");
                break;
            case CANCELLED:
                callback.onCanceled("Transakcija je bila stornirana.");
                break;
            case EXPIRED:
                callback.onCanceled("Čas za potrditev žetona se je iztekel. Postopek plačila morate začeti znova.");
                break;
            case FAILED:
                callback.onTransactionFailedOnService("Transakcija ni bila uspešna.");
                break;
            case REVERSED:
                callback.onVoided("Transakcija je bila uspešno stornirana.", status.getTransactionId());
                break;
            case INVALID_STATE:
                callback.onException("Stornacija transakcije ni uspela (stanje transakcije ni ustrezno).");
                break;
            default:
                callback.onPending(transStatus.name());
                break;
        }
    }
}
