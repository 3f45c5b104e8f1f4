/*
 * Transaction form for a Valú payment, with a 180-second timeout and cancellation allowed. When
 * the transaction starts, the base form handles the start first. Then the token is shown in the
 * token label and a token slip is printed. ValuTokenPrint supplies the slip layout through
 * getTokenPrint.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.valu.gui;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.TokenPrint;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.gui.AbstractTransactionForm;
import si.quasara.blagajna.common.cashregister.paymentplugin.valu.print.ValuTokenPrint;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.gui.mgwidget.MgLabel;

public class ValuTransactionForm extends AbstractTransactionForm {

	private static final Logger LOG = Logger.getLogger(ValuTransactionForm.class);

	public ValuTransactionForm(Money total) {
		super(total);
	}

	@Override
	protected int getTimeoutSeconds() {
		return 180;
	}

	@Override
	protected boolean isCancellationEnabled() {
		return true;
	}

	@Override
	public void onTransactionStarted(final PaymentTransactionData transactionData) {
		super.onTransactionStarted(transactionData);
		updateTokenLabel(transactionData.getTokenValue());
		// Printing errors are only logged, so a printer problem does not interrupt the running
		// transaction or hide the token label.
		try {
			printToken(transactionData.getTokenValue(), transactionData.getAmount());
		} catch (Throwable e) {
			LOG.error("Error printing Valú token", e);
		}

	}

	private void updateTokenLabel(final String tokenValue) {
		final MgLabel tokenLabel = getTokenLabel();
		tokenLabel.setText("Valu koda: \n" + tokenValue);
		tokenLabel.setVisible(true);
		// Fires an update event after the label changes, so listeners can refresh the form.
		fireActionPerformed("AbstractTransactionFormUpdated");
	}

	@Override
	@NotNull
	protected TokenPrint getTokenPrint(Map<String, Object> parameters, PosPrinter printer) {
		return new ValuTokenPrint(printer, parameters);
	}

	@Override
	public void onFailure(String message) {

	}

}
