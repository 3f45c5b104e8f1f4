/*
 * Transaction form for the POS-terminal payment path. It opens with a "connecting" status and
 * takes its timeout from SixPaymentTask. It offers no cancellation, and once the transaction
 * starts it tells the customer to follow the prompts on the terminal.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.six.gui;

import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.gui.AbstractTransactionForm;
import si.quasara.blagajna.common.cashregister.paymentplugin.six.SixPaymentTask;
import si.quasara.blagajna.common.data.Money;
import si.quasara.common.i18n.I18n;

public class SixTransactionForm extends AbstractTransactionForm {

    public SixTransactionForm(Money total) {
        super(total);
        updateStatusLabel( I18n.i18n("SixTransactionForm.Connecting", "Connecting to POS terminal ...") );
    }

    @Override
    protected int getTimeoutSeconds() {
        return SixPaymentTask.TIMEOUT_SECONDS;
    }

    /**
     * Returning false means the form offers the operator no way to cancel.
     */
    @Override
    protected boolean isCancellationEnabled() {
        return false;
    }

    @Override
    public void onTransactionStarted(PaymentTransactionData transactionData) {
        super.onTransactionStarted(transactionData);
        updateStatusLabel("Transakcija se je začela.\nSledite navodilom na POS terminalu.");
    }

    /**
     * Shows the failure text as the form's final message without calling the base onFailure.
     */
    @Override
    public void onFailure(String message) {
        showFinalMessage(message);
    }
}
