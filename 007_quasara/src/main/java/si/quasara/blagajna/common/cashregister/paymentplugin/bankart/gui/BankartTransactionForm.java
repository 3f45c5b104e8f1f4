/*
 * Specialises the shared transaction form for card payments on a POS terminal. The status label
 * starts on a connecting message, and the form waits up to 140 seconds with no cancel action
 * offered. Its token print leaves the title, the instructions and the token value empty, and a
 * failure only shows its message as the form's final message.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.bankart.gui;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.cashregister.paymentplugin.common.TokenPrint;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.gui.AbstractTransactionForm;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.i18n.I18n;

public class BankartTransactionForm extends AbstractTransactionForm {

	public BankartTransactionForm(Money totalDue) {
		super(totalDue);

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
	@NotNull
	protected TokenPrint getTokenPrint(Map<String, Object> paymentParams, PosPrinter printer) {
		return new TokenPrint(printer, paymentParams) {

			@Override
			protected void printTokenValue(PosPrinter printer) {
			}

			@Override
			protected String getInstructions() {
				return null;
			}

			@Override
			protected String getTitle() {
				return null;
			}
		};
	}

	@Override
	public void onFailure(String message) {
		showFinalMessage(message);
	}

}
