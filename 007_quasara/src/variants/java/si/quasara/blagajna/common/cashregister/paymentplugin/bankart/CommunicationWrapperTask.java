/*
 * Runs one card-terminal transaction on the task executor and reports its progress both to the
 * shared payment status holder and to a callback. run first registers the task as INITIALIZING and
 * connects. It then reports PENDING, tells the callback whether a sale or a void has started, and
 * starts a Communication whose handler turns each terminal reply into a status plus a callback
 * call. If a timeout hits after the transaction has started, the status becomes UNKNOWN and the
 * task is put on the pending queue for later resolution. Every other failure becomes
 * INITIALIZATIONERROR.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.bankart;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.android.TransactionState;
import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.android.actions.paymentplugin.PaymentStatusHolderImpl;
import si.quasara.bankart.communication.Communication;
import si.quasara.bankart.communication.LrcException;
import si.quasara.bankart.communication.MessagesHandler;
import si.quasara.bankart.communication.ProtocolException;
import si.quasara.bankart.communication.TerminalNotRespondingException;
import si.quasara.bankart.communication.TerminalTimeOutException;
import si.quasara.bankart.protocol.ErrorMessage;
import si.quasara.bankart.protocol.HoldMessage;
import si.quasara.bankart.protocol.PrinterFlag;
import si.quasara.bankart.protocol.RequestTransactionResponse;
import si.quasara.bankart.protocol.TransactionFlag;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.cashregister.paymentplugin.bankart.print.SlipPrinter;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.AbstractPaymentPluginTask;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTaskCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTaskExecutor;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;
import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.blagajna.common.workstation.data.PaymentTerminals;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.PrintingException;

public class CommunicationWrapperTask extends AbstractPaymentPluginTask {

	private static final Logger LOG = Logger.getLogger(CommunicationWrapperTask.class);

	/**
	 * The single source for this task's invoice, sequence number, void flag and printer flag.
	 */
	private final EnhancedRequestTransactionMessage message;
	private BankartTerminal terminal;
	/**
	 * Set only through setResolved; nothing in this class reads it except isResolved.
	 */
	private boolean resolved = false;

	/**
	 * 5 * 28 = 140 seconds. The same value goes into the status data that run builds and is
	 * returned by getTimeoutSeconds.
	 */
	public static final int TIMEOUT_SECONDS = 5 * 28;

	public CommunicationWrapperTask(
			Payment transitionalPayment,
			PaymentPluginTaskCallback callback,
			EnhancedRequestTransactionMessage requestTransactionMessage,
			BankartTerminal terminal,
			InternalTransactionId internalTransactionId
	) {
		// The invoice is taken from the message, so the base class and getInvoice see the same
		// object.
		super(transitionalPayment, requestTransactionMessage.getInvoice(), callback, internalTransactionId);
		this.message = requestTransactionMessage;
		this.terminal = terminal;
	}

	public BankartTerminal getTerminal() {
		return this.terminal;
	}

	/**
	 * Called from onSuccess with the TID reported by the terminal. When it differs, the matching
	 * terminal entry of the current workstation is renamed in a fresh session and saved in its own
	 * transaction. The cached workstation is then refreshed. Equal TIDs do nothing.
	 */
	private void updateTidOnTerminalIfNecessary(String tid) {
		if (!this.terminal.getTid().equals(tid)) {
			LOG.info("TID on terminal IP " + terminal.getTid() + " mismatched. Setting terminal TID value to TID from response " + tid + ".");
			Session session = HibernateUtils.createSession();
			try {
				Workstation workstation = (Workstation) HibernateUtils.loadInSession(session, Workstation.currentWorkstation());
				PaymentTerminals availablePaymentTerminals = workstation.getAvailablePaymentTerminals();
				for (PaymentTerminal paymentTerminal : availablePaymentTerminals.getTerminals()) {
					// Only entries equal to this task's terminal get the new id. If none match,
					// the workstation is still saved, unchanged.
					if (paymentTerminal.equals(terminal.getPaymentTerminal())) {
						paymentTerminal.setId(tid);
					}
				}
				Transaction tx = session.beginTransaction();
				workstation.save(session);
				tx.commit();
			} finally {
				session.close();
			}
			// Runs after the session is closed, so the refreshed workstation sees the committed
			// id. If save or commit throws, the session is still closed but the refresh is
			// skipped.
			Globals.getInstance().refreshWorkstation();
		}
	}

	Invoice getInvoice() {
		return message.getInvoice();
	}

	int getSequenceNumber() {
		return message.getSequenceNumber();
	}

	/**
	 * Delegates straight to the message; this task keeps no copy of the flag.
	 */
	void setCheckStatus(boolean check) {
		message.setCheckStatusMessage(check);
	}

	public void setResolved() {
		this.resolved = true;
	}

	public boolean isResolved() {
		return this.resolved;
	}

	@Override
	protected boolean checkForTransactionStatus() {
		return false;
	}

	@Override
	protected PaymentPluginTaskExecutor getTaskExecutor() {
		return BankartTaskExecutor.getInstance();
	}

	@Override
	public int getCheckIntervalSeconds() {
		return 0;
	}

	@Override
	public int getTimeoutSeconds() {
		return TIMEOUT_SECONDS;
	}

	@Override
	public void run() {

		// The sequence number, as a string, serves as the transaction id. The amount comes from
		// the payment and the terminal's TID is included. The print flag is true only when the
		// cash register prints the slip.
		PaymentTransactionData transactionData = new PaymentTransactionData(
				String.valueOf(this.message.getSequenceNumber()),
				null,
				this.payment.getMoneyPaidInOrderCurrency(),
				this.terminal.getTid(),
				false,
				TIMEOUT_SECONDS,
				this.message.getPrinterFlag() == PrinterFlag.PRINTED_BY_ECR,
				false
		);
		// This overload registers the task itself along with the data. Later updates pass only the
		// identifier and a new state.
		PaymentStatusHolderImpl.getInstance().updateStatus(
				this,
				this.transactionIdentifier,
				TransactionState.INITIALIZING,
				"",
				transactionData
		);

		// Built before connecting because three failure paths share it: the timeout,
		// not-responding and connect IOException paths.
		final String timeoutMessage = I18n.i18n("BankartPlugin.TerminalTimeOut",
				"Can not connect to POS terminal. Please check if it is powered on and listening in IP: {0}"
				, this.terminal.getIp());

		try {
			LOG.info("Connecting to Bankart terminal " + terminal.getTid() + " on: " + terminal.getIp() + ":" + terminal.getPort());
			this.terminal.connect();
			try {
				LOG.info("Terminal " + terminal.getTid() + " connected: " + terminal.isConnected() + " for payment with ID: " + payment.getId());
				PaymentStatusHolderImpl.getInstance().updateStatus(this.transactionIdentifier, TransactionState.PENDING);
				// Voids and sales get different start callbacks, chosen by the message's void
				// flag.
				if (this.message.isVoid()) {
					this.callback.onTransactionVoidStarted(transactionData, this.payment);
				} else {
					this.callback.onTransactionStarted(transactionData, this.payment);
				}
				// start drives the whole exchange. Each handler method first sets the status, then
				// notifies the callback.
				new Communication(this.message, this.terminal, new MessagesHandler() {
					@Override
					public void onError(ErrorMessage errorMessage) {
						PaymentStatusHolderImpl.getInstance().updateStatus(
								CommunicationWrapperTask.this.transactionIdentifier,
								TransactionState.CANCELLED);
						CommunicationWrapperTask.this.callback.onException(errorMessage.getMessage());
					}

					@Override
					public void onSuccess(RequestTransactionResponse response) {
						String transactionNumber = String.valueOf(response.getTransactionNumber());
						// Runs before the acceptance check, so the stored TID is synced even for
						// declined responses.
						updateTidOnTerminalIfNecessary(response.getTID());
						LOG.info("Bankart transaction number = " + transactionNumber);
						TransactionFlag transactionFlag = response.getTransactionFlag();
						// Only these two flags count as accepted. Any other flag cancels the
						// transaction and calls onTransactionFailedOnService.
						boolean transactionAccepted =	transactionFlag == TransactionFlag.TRANSACTION_ACCEPTED_WITH_AUTHORIZATION ||
														transactionFlag == TransactionFlag.TRANSACTION_ACCEPTED_WITHOUT_AUTHORIZATION;
						if (transactionAccepted) {
							PaymentStatusHolderImpl.getInstance().updateStatus(
									CommunicationWrapperTask.this.transactionIdentifier,
									TransactionState.PAID);
							if (CommunicationWrapperTask.this.message.isVoid()) {
								CommunicationWrapperTask.this.callback.onVoided(
										response.getMessage(),
										String.valueOf(response.getTransactionNumber()));
							} else {
								CommunicationWrapperTask.this.callback.onSuccess(
										response.getMessage(),
										String.valueOf(response.getTransactionNumber()));
							}

							// The slip is printed after the callback has already been told of
							// success. A PrintingException thrown here leaves run through the
							// rethrow below.
							if (CommunicationWrapperTask.this.message.getPrinterFlag() == PrinterFlag.PRINTED_BY_ECR) {
								printSlip(response);
							}

						} else {
							LOG.info("Received transaction flag: " + response.getTransactionFlag());
							PaymentStatusHolderImpl.getInstance().updateStatus(
									CommunicationWrapperTask.this.transactionIdentifier,
									TransactionState.CANCELLED);
							CommunicationWrapperTask.this.callback.onTransactionFailedOnService(response.getMessage());
						}
					}

					@Override
					public void onHold(HoldMessage holdMessage) {
						PaymentStatusHolderImpl.getInstance().updateStatus(
								CommunicationWrapperTask.this.transactionIdentifier,
								TransactionState.PENDING);
						CommunicationWrapperTask.this.callback.onPending(holdMessage.getMessage());
					}

					@Override
					public void onCancelled(String message) {
						PaymentStatusHolderImpl.getInstance().updateStatus(
								CommunicationWrapperTask.this.transactionIdentifier,
								TransactionState.CANCELLED);
						CommunicationWrapperTask.this.callback.onCanceled(message);
					}
				}, LOG).start();

			} catch (TerminalTimeOutException e) {
				LOG.error("Can not connect to POS terminal. Transaction started: " + e.isTransactionStarted(), e);
				// If the transaction had reached the terminal, its outcome is unknown. The task is
				// then queued so it can be resolved later instead of being reported as failed.
				if (e.isTransactionStarted()) {
					LOG.error("Advantik apparently lost connection with terminal.", e);
					this.callback.onTransactionStatusUnknown(timeoutMessage);
					PaymentStatusHolderImpl.getInstance().updateStatus(
							this.transactionIdentifier,
							TransactionState.UNKNOWN
					);
					PendingTasksQueue.getInstance().put(this);
				} else {
					PaymentStatusHolderImpl.getInstance().updateStatus(
							this.transactionIdentifier,
							TransactionState.INITIALIZATIONERROR
					);
					this.callback.onException(timeoutMessage);
				}
			} catch (ProtocolException e) {
				LOG.error("Protocol exception", e);
				PaymentStatusHolderImpl.getInstance().updateStatus(
						this.transactionIdentifier,
						TransactionState.INITIALIZATIONERROR
				);
				this.callback.onException(I18n.i18n("BankartPlugin.ProtocolException", "Protocol exception. Please contact support."));
			} catch (LrcException e) {
				LOG.error("LrcException", e);
				PaymentStatusHolderImpl.getInstance().updateStatus(
						this.transactionIdentifier,
						TransactionState.INITIALIZATIONERROR
				);
				this.callback.onException(I18n.i18n("BankartPlugin.LrcException", "LRC exception. Please contact support."));
			} catch (PrintingException e) {
				throw e;
			} catch (TerminalNotRespondingException e) {
				LOG.error("Terminal not responding after 3 retries.", e);
				PaymentStatusHolderImpl.getInstance().updateStatus(
						this.transactionIdentifier,
						TransactionState.INITIALIZATIONERROR
				);
				this.callback.onException(timeoutMessage);
			} catch (Exception e) {
				LOG.error("UnexpectedException", e);
				PaymentStatusHolderImpl.getInstance().updateStatus(
						this.transactionIdentifier,
						TransactionState.INITIALIZATIONERROR
				);
				this.callback.onException("Unexpected exception");
			} finally {
				// Runs on every path after a successful connect, including the rethrown
				// PrintingException. The task is removed from the executor and the socket is
				// closed.
				LOG.info("Closing terminal socket in finally block...");
				BankartTaskExecutor.getInstance().cancelTask(this);
				this.terminal.close();
			}
		} catch (IOException e) {
			LOG.error("Communication error with terminal", e);
			BankartTaskExecutor.getInstance().cancelTask(this);
			PaymentStatusHolderImpl.getInstance().updateStatus(
					this.transactionIdentifier,
					TransactionState.INITIALIZATIONERROR
			);
			this.callback.onException(timeoutMessage);
		}
	}

	private void printSlip(RequestTransactionResponse response) {
		SlipPrinter slipPrinter = new SlipPrinter();
		slipPrinter.print(response);
	}

	/**
	 * Marks the transaction as an initialization error using placeholder transaction data. It does
	 * not notify the callback.
	 */
	public void handleTerminalOccupiedException() {
		PaymentStatusHolderImpl.getInstance().updateStatus(
				this, this.transactionIdentifier,
				TransactionState.INITIALIZATIONERROR,
				"",
				PaymentTransactionData.DUMMY
		);
	}

	public PaymentPluginTaskCallback getCallback() {
		return this.callback;
	}

	/**
	 * run calls the callback without a null check. Tasks built with a null callback need one set
	 * before they run.
	 */
	public void setCallback(PaymentPluginTaskCallback callback) {
		this.callback = callback;
	}
}
