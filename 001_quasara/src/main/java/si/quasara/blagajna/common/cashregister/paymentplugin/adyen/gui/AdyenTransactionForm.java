package si.quasara.blagajna.common.cashregister.paymentplugin.adyen.gui;

import si.quasara.blagajna.common.cashregister.paymentplugin.adyen.AdyenPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.gui.AbstractTransactionForm;
import si.quasara.blagajna.common.data.Money;
import si.quasara.common.i18n.I18n;

/**
 * Transaction progress form for Adyen payments.
 * 
 */
public class AdyenTransactionForm extends AbstractTransactionForm {

	public AdyenTransactionForm(Money total) {
		super(total);
		super.updateStatusLabel(I18n.i18n("AdyenTransactionForm.ConnectingToPOSTerminal", "Connecting to POS terminal..."));
	}

	@Override
	protected int getTimeoutSeconds() {
		// 7 * 60 = 420 seconds, so the form gives up after seven minutes.
		return 7 * 60;
	}

	@Override
	protected int getCancelButtonDisabledTimeoutSeconds() {
		return AdyenPlugin.getCancelButtonDisabledTimeoutSeconds();
	}

	@Override
	protected boolean isCancellationEnabled() {
		return true;
	}

	@Override
	public void onTransactionStarted(PaymentTransactionData transactionData) {
		// Base handling runs first, and the label then shows the started message.
		super.onTransactionStarted(transactionData);
		updateStatusLabel(I18n.i18n("AdyenTransactionForm.TransactionStarted", "Transaction started."));
	}

	@Override
	public void onFailure(String message) {
		// Failure ends the form at once: the message is shown as final, with the failure icon.
		showFinalMessage(message, CLOSE_BUTTON_ICON.FAILURE);
	}

}
