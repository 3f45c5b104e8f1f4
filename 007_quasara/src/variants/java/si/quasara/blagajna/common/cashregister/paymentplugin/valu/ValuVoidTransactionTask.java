/*
 * Reverses an earlier Valú payment, identified by the payment's electronic payment id. run sends
 * the reversal, publishes INITIALIZING and then PENDING with PaymentTransactionData.DUMMY, since
 * no token is involved, and notifies the callback that the void started. It then starts the
 * inherited polling thread. That thread checks the reversal status every 3 seconds, with a
 * 180-second limit.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.valu;

import org.apache.log4j.Logger;

import si.quasara.android.TransactionState;
import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.android.actions.paymentplugin.PaymentStatusHolderImpl;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTaskCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.moneta.data.CancellationResponse;
import si.quasara.moneta.data.StatusResponse;
import si.quasara.moneta.data.TransactionStatus;

public class ValuVoidTransactionTask extends AbstractValuTransactionTask {
	private static final Logger LOG = Logger.getLogger(ValuVoidTransactionTask.class);
	CancellationResponse cancellationResponse;

	public ValuVoidTransactionTask(Payment payment, Invoice invoice, PaymentPluginTaskCallback callback,
			InternalTransactionId transactionIdentifier) {
		super(payment, invoice, callback, transactionIdentifier);
	}

	@Override
	public void run() {
		try {
			PaymentStatusHolderImpl.getInstance().updateStatus(this, transactionIdentifier, TransactionState.INITIALIZING,"",
					null);
			LOG.info("Initializing Valú payment cancellation for invoice " + invoice.getNumber().getFullNumber());
			// The response is stored because every status check polls by its transaction id.
			this.cancellationResponse = api.reverseTransaction(payment.getElectronicPaymentId());

			PaymentTransactionData transactionData = PaymentTransactionData.DUMMY;
			PaymentStatusHolderImpl.getInstance().updateStatus(this, transactionIdentifier, TransactionState.PENDING,"", transactionData);
			callback.onTransactionVoidStarted(transactionData, payment);
		} catch (Throwable e) {
			handleInitializationError(e);
			return;
		}
		startConfirmationPoolingThread();
	}

	/**
	 * Does nothing: a running reversal is left to finish or time out.
	 */
	@Override
	public void cancel() {
	}

	@Override
	public int getCheckIntervalSeconds() {
		return 3;
	}

	@Override
	public int getTimeoutSeconds() {
		return 180;
	}

	@Override
	protected boolean checkForTransactionStatus() {
		// Unlike the payment task, a poll here does not push a new state to
		// PaymentStatusHolderImpl. It only resolves the status and, once the status is final,
		// removes the task from ValuTaskExecutor.
		StatusResponse status = api.getTransactionStatus(cancellationResponse.getTransactionId());
		final TransactionStatus transStatus = status.getStatus();
		LOG.info("Received transaction status: " + transStatus);
		statusResolver.resolve(status);
		final boolean isFinal = transStatus.isFinal();
		if (isFinal) {
			ValuTaskExecutor.getInstance().removeTask(this);
		}
		return isFinal;
	}

}
