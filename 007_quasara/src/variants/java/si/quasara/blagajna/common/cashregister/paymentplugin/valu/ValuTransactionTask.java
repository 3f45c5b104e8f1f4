/*
 * Runs one Valú payment for a POS payment and invoice. run requests a token for the paid amount,
 * publishes INITIALIZING and then PENDING states to PaymentStatusHolderImpl, and reports the start
 * to the callback. Only after that does it start the inherited confirmation polling thread. Each
 * poll goes through checkForTransactionStatus. cancel reuses the stored token's transaction id to
 * cancel on the service and then follows the cancellation to a result.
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
import si.quasara.moneta.data.Token;
import si.quasara.moneta.data.TransactionStatus;

public class ValuTransactionTask extends AbstractValuTransactionTask {
	private static final Logger LOG = Logger.getLogger(ValuTransactionTask.class);
	private Token token;

	public ValuTransactionTask(Payment payment, Invoice invoice, PaymentPluginTaskCallback callback, InternalTransactionId transactionIdentifier) {
		super(payment, invoice, callback, transactionIdentifier);
	}

	@Override
	public void run() {
		try {
			PaymentStatusHolderImpl.getInstance().updateStatus(this, transactionIdentifier, TransactionState.INITIALIZING,"",
					null);
			LOG.info("Initializing Valú payment for invoice " + invoice.getNumber().getFullNumber());
			// The token is kept in a field because cancel and checkForTransactionStatus both need
			// its transaction id.
			this.token = api.getToken(payment.getMoneyPaidInOrderCurrency().getAmount());
			
			PaymentTransactionData transactionData = new PaymentTransactionData(token.getTransactionId(), token.getToken(),
					payment.getMoneyPaidInOrderCurrency(), true,180, true, true);
			PaymentStatusHolderImpl.getInstance().updateStatus(this, transactionIdentifier, TransactionState.PENDING,"", transactionData);
			callback.onTransactionStarted(transactionData, payment);
		} catch (Throwable e) {
			handleInitializationError(e);
			return;
		}
		startConfirmationPoolingThread();
	}

	@Override
	public void cancel() {
		super.cancel();
		// If no token was obtained, for example because initialization failed, the service is
		// never contacted and no callback is fired.
		if (token != null) {
			try {
				int timeoutCounter = 0;
				// Waits at most 100 × 50 ms = 5 s for the polling thread to stop, so it does not
				// keep resolving statuses while the cancellation is in progress.
				while (!isPoolingThreadFinished() && timeoutCounter < 100) {
					Thread.sleep(50);
					timeoutCounter++;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			CancellationResponse cancellationResponse = api.cancelTransaction(token.getTransactionId());
			// Only a CREATED cancellation response is followed up by polling. Any other status is
			// reported to the callback as cancelled at once.
			if (cancellationResponse.getStatus() == TransactionStatus.CREATED) {
				boolean finished = false;
				long startTimestamp = System.currentTimeMillis();
				// Polls about once a second for up to 180000 ms (180 s). A null status, CANCELLED
				// or any other final status ends the loop, and an interrupt also stops it.
				while (System.currentTimeMillis() < startTimestamp + 180000L && !finished) {
					StatusResponse status = api.getTransactionStatus(cancellationResponse.getTransactionId());
					if (status == null) {
						callback.onCancellationException("Valú servis je vrnil nezan status. Preklic ni uspel.");
						finished = true;
						break;
					}
					TransactionStatus transStatus = status.getStatus();
					LOG.info("Received transaction status: " + transStatus);
					switch (transStatus) {
					case IN_PROGRESS:
						callback.onPending("Preklic je v obdelavi.");
						break;
					case CANCELLED:
						callback.onCanceled("Transakcija preklicana.");
						finished = true;
						break;
					default:
						if (transStatus.isFinal()) {
							callback.onCancellationException("Preklic ni uspel: " + transStatus.name());
							finished = true;
						} else {
							callback.onPending(transStatus.name());
						}
					}
					if (finished) {
						break;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
				}
				// This is reached when the time ran out, or when an interrupt broke the loop
				// before a result arrived.
				if (!finished) {
					callback.onCancellationException("Preklic ni bil zaključen v predvidenem času.");
				}
			} else {
				callback.onCanceled("Transakcija preklicana.");
			}
		}
	}

	@Override
	protected boolean checkForTransactionStatus() {
		// Each poll publishes the converted state to PaymentStatusHolderImpl and passes the
		// response to statusResolver. Once the status is final, the task removes itself from
		// ValuTaskExecutor.
		StatusResponse status = api.getTransactionStatus(token.getTransactionId());
		final TransactionStatus transStatus = status.getStatus();
		LOG.info("Received transaction status: " + transStatus);
		PaymentStatusHolderImpl.getInstance().updateStatus(transactionIdentifier,convert(transStatus));
		statusResolver.resolve(status);
		final boolean isFinal = transStatus.isFinal();
		if (isFinal) {
			ValuTaskExecutor.getInstance().removeTask(this);
		}
		return isFinal;
	}

}
