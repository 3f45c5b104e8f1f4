/*
 * Translates a service TransactionStatus into calls on a StatusCallback, each with a Slovenian
 * message for the user. Every status makes one call except CREATED, which makes two.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.valu;

import si.quasara.blagajna.common.cashregister.paymentplugin.StatusCallback;
import si.quasara.moneta.data.TransactionStatus;

public class ValuStatusResolver {

    /**
     * CREATED starts the countdown before reporting pending with an empty message. Unlike
     * AbstractValuTransactionTask.convert, CANCELLED is reported as voided, and LOYALTY_ON and any
     * status without a case are cancelled rather than left pending. The default case passes the
     * enum name as the message.
     */
    public void resolve(TransactionStatus transStatus, StatusCallback callback) {
        switch (transStatus) {
            case IN_PROGRESS:
                callback.pending("Transakcija je v obdelavi.");
                break;
            case WAITING_FOR_APPROVAL:
                callback.pending("Čakam na potrditev.");
                break;
            case CONFIRMED:
                callback.pending("Transakcija je potrjena.");
                break;
            case CREATED:
                callback.startCounting("Čakam na potrditev plačila.");
                callback.pending("");
                break;
            case FINISHED:
                callback.success("Transakcija je uspela. Plačilo prejeto.");
                break;
            case PROBLEMATIC:
                callback.cancel("Med transakcijo je prišlo do napake.");
                break;
            case CANCELLED:
                callback.voided("Transakcija je bila stornirana.");
                break;
            case EXPIRED:
                callback.cancel("Čas za potrditev žetona se je iztekel. Postopek plačila morate začeti znova.");
                break;
            case FAILED:
                callback.cancel("Transakcija ni bila uspešna (napačen pin).");
                break;
            case REVERSED:
                callback.voided("Transakcija je bila uspešno stornirana.");
                break;
            case EXPIRED_FAILED:
                callback.cancel("Žeton je potekel.");
                break;
            case LOYALTY_ON:
                callback.cancel("Loyalty on?");
                break;
            default:
                callback.cancel(transStatus.name());
                break;
        }
    }

}
