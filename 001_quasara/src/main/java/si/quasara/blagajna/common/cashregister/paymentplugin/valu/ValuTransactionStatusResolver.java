/*
 * Maps each Valú transaction status to one call on the PaymentPluginTaskCallback, with the
 * user-facing Slovenian message for that case. The payment and void tasks both use it while
 * polling.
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
     * The status must be non-null. CREATED and WAITING_FOR_APPROVAL both report that the system is
     * waiting for confirmation. Only FINISHED and REVERSED build a slip, which goes to onSuccess
     * or onVoided with the transaction id. PROBLEMATIC and INVALID_STATE are reported as
     * exceptions. CANCELLED and EXPIRED both go to onCanceled, and FAILED is reported as a
     * service-side failure. Any status not listed is passed on as pending, with the enum name as
     * its text.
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
                callback.onSuccess( "Transakcija je uspela.",
                        status.getTransactionId(),
                        new ValuSlipConverter().toSlip( status )
                );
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
                callback.onVoided("Transakcija je bila uspešno stornirana.",
                        status.getTransactionId(), new ValuSlipConverter().toSlip( status ));
                break;

            case INVALID_STATE:
                callback.onException("Stornacija transakcije ni uspela (stanje transakcije ni ustrezno).");
                break;

            default:
                callback.onPending( transStatus.name() );
                break;
        }
    }
}
