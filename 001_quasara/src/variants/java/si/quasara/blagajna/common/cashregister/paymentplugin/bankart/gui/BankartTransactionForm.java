/*
 * Transaction dialog for the card terminal. It starts with a connecting status, allows 140
 * seconds, disables cancellation, and shows any failure message as the dialog's final message.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.bankart.gui;

import si.quasara.blagajna.common.cashregister.paymentplugin.common.gui.AbstractTransactionForm;
import si.quasara.blagajna.common.data.Money;
import si.quasara.common.i18n.I18n;

public class BankartTransactionForm extends AbstractTransactionForm {

    public BankartTransactionForm(Money total) {
        super(total);
        updateStatusLabel(I18n.i18n("BankartTransactionForm.Connecting", "Connection to POS terminal ..."));
    }

    @Override
    protected int getTimeoutSeconds() {
        return 140;
    }

    @Override
    protected boolean isCancellationEnabled() {
        return false;
    }

    @Override
    public void onFailure(String message) {
        showFinalMessage(message);
    }
}
