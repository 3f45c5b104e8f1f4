/*
 * Carries out one Bankart card-terminal request, a sale or a void, for a payment. run() publishes
 * INITIALIZING to the shared PaymentStatusHolderImpl and connects the terminal. It then hands the
 * message to a Communication whose handler turns error, hold, cancel and success responses into a
 * status update followed by a callback call. If the connection drops after the terminal started
 * the transaction, the task is marked UNKNOWN and put into PendingTasksQueue; most other failures
 * end as INITIALIZATIONERROR. Once connected, the task is cancelled in BankartTaskExecutor and the
 * terminal socket closed on every exit from the exchange.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.bankart;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.android.TransactionState;
import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.android.actions.paymentplugin.PaymentStatusHolderImpl;
import si.quasara.android.actions.paymentplugin.Status;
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
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.AbstractPaymentPluginTask;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTaskCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTaskExecutor;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.ResolvablePaymentPluginTask;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.print.PosTerminalSlipPrinter;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.ElectronicPaymentSlip;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.PrintingException;

public class CommunicationWrapperTask extends AbstractPaymentPluginTask implements ResolvablePaymentPluginTask {

	private static final Logger LOG = Logger.getLogger(CommunicationWrapperTask.class);
	
	/**
	 * Passed to PaymentTransactionData in run() and also returned by getTimeoutSeconds(), so both
	 * report the same 140 seconds.
	 */
	public static final int TIMEOUT_SECONDS = 140;

	public static final int CHECK_INTERVAL_SECONDS = 1;
	
	/**
	 * Supplies the sequence number, the void flag and the printer flag; setCheckStatus changes
	 * this shared message in place.
	 */
	private final EnhancedRequestTransactionMessage message;
	
	private BankartTerminal terminal;
	
	/**
	 * Starts false and is only set to true through setResolved(); nothing in this class resets it.
	 */
	private boolean resolved = false;
	
	public CommunicationWrapperTask(Payment transitionalPayment, PaymentPluginTaskCallback callback, EnhancedRequestTransactionMessage requestTransactionMessage, BankartTerminal terminal, InternalTransactionId internalTransactionId) {
		// The invoice is taken from the request message, so the message must not be null.
		super(transitionalPayment, requestTransactionMessage.getInvoice(), callback, internalTransactionId);
		message = requestTransactionMessage;
		this.terminal = terminal;
	}
	
	public BankartTerminal getTerminal() {
		return terminal;
	}
	
	/**
	 * Does nothing when the stored TID equals the response TID; the stored TID must not be null,
	 * because equals is called on it. On a mismatch, every PaymentTerminal of the current
	 * workstation equal to this terminal's PaymentTerminal gets the new id. The workstation is
	 * then saved in its own session and transaction.
	 */
	private void updateTidOnTerminalIfNecessary(String tid) {
		if (!terminal.getTid().equals(tid)) {
			LOG.info("TID on terminal IP " + terminal.getTid() + " mismatched. Setting terminal TID value to TID from response " + tid + ".");
			Session session = HibernateUtils.createSession();
			try {
				Workstation workstation = HibernateUtils.loadInSession(session, Workstation.currentWorkstation());
				List<PaymentTerminal> availablePaymentTerminals = workstation.getPaymentTerminals();
				for (PaymentTerminal paymentTerminal : availablePaymentTerminals) {
					if (paymentTerminal.equals(terminal.getPaymentTerminal())) {
						paymentTerminal.setTerminalId(tid);
					}
				}
				// If save or commit throws, the finally block still closes the session, but the
				// workstation refresh below is skipped.
				Transaction tx = session.beginTransaction();
				workstation.save(session);
				tx.commit();
			} finally {
				session.close();
			}
			// Runs after the session is closed, so that later reads of the workstation see the new
			// terminal id.
			Globals.getInstance().refreshWorkstation();			
		}
	}
	
	int getSequenceNumber() {
		return message.getSequenceNumber();
	}
	
	void setCheckStatus(boolean check) {
		message.setCheckStatusMessage(check);
	}

	@Override
	public void setResolved() {
		resolved = true;		
	}

	@Override
	public boolean isResolved() {
		return resolved;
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
		return CHECK_INTERVAL_SECONDS;
	}

	@Override
	public int getTimeoutSeconds() {
		return TIMEOUT_SECONDS;
	}
	
	@Override
	public void run() {
		// The slip-print flag is true only when the message is PRINTED_BY_ECR and the organization
		// setting enables Bankart slip printing. The same pair of conditions guards printSlip in
		// onSuccess. For example, sequence number 42 becomes the identifier "42".
		PaymentTransactionData transactionData = new PaymentTransactionData(String.valueOf(message.getSequenceNumber()), null, payment.getMoneyPaidInOrderCurrency(), terminal.getTid(), false, TIMEOUT_SECONDS, message.getPrinterFlag() == PrinterFlag.PRINTED_BY_ECR && OrganizationUnitSettings.getInstance().isBankartPrintSlip(), false);
		// Registers this task with the status holder under transactionIdentifier;
		// handleTerminalOccupiedException later reads that status back.
		PaymentStatusHolderImpl.getInstance().updateStatus(this, transactionIdentifier, TransactionState.INITIALIZING, "", transactionData);
		// Built before connecting because the timeout, not-responding and IOException paths all
		// report the same text.
		String timeoutMessage = I18n.i18n("BankartPlugin.TerminalTimeOut", "Can not connect to POS terminal. Please check if it is powered on and listening in IP: {0}", terminal.getIp());
		try {
			LOG.info("Connecting to Bankart terminal " + terminal.getTid() + " on: " + terminal.getIp() + ":" + terminal.getPort());
			// An IOException here skips the inner try, so the catch at the bottom runs and the
			// terminal is not closed.
			terminal.connect();		
			try {
				LOG.info("Terminal " + terminal.getTid() + " connected: " + terminal.isConnected() + " for payment with ID: " + payment.getId());
				// PENDING is set only after a successful connect, and the start callback differs
				// for voids and sales.
				PaymentStatusHolderImpl.getInstance().updateStatus(transactionIdentifier, TransactionState.PENDING);
				if (message.isVoid()) {
					callback.onTransactionVoidStarted(transactionData, payment);
				} else {
					callback.onTransactionStarted(transactionData, payment);
				}
				// Each handler method updates the status first and only then notifies the
				// callback.
				Communication communication = new Communication(message, terminal, new MessagesHandler() {

					@Override
					public void onError(ErrorMessage errorMessage) {
						PaymentStatusHolderImpl.getInstance().updateStatus(transactionIdentifier, TransactionState.CANCELLED);
						callback.onException(errorMessage.getMessage());						
					}

					@Override
					public void onSuccess(RequestTransactionResponse responseMessage) {
						try	{
							// The response is processed only after a fixed 750 ms pause.
							Thread.sleep(750);
						} catch (InterruptedException e) {
							// Interruption is ignored
						}
						String transactionNumber = String.valueOf(responseMessage.getTransactionNumber());
						// Runs before the acceptance check, so the stored TID is updated even for
						// a rejected transaction.
						updateTidOnTerminalIfNecessary(responseMessage.getTID());
						LOG.info("Bankart" + " transaction number = " + transactionNumber);
						
						TransactionFlag transactionFlag = responseMessage.getTransactionFlag();
						// Only these two flags count as accepted. Any other flag sets CANCELLED
						// and calls onTransactionFailedOnService.
						boolean transactionAccepted = 
								transactionFlag == TransactionFlag.TRANSACTION_ACCEPTED_WITH_AUTHORIZATION 
								|| transactionFlag == TransactionFlag.TRANSACTION_ACCEPTED_WITHOUT_AUTHORIZATION;
						if (transactionAccepted) {
							PaymentStatusHolderImpl.getInstance().updateStatus(transactionIdentifier, TransactionState.PAID);
							// Both voided and successful results pass the transaction number as a
							// string and a slip converted from the response.
							ElectronicPaymentSlip electronicPaymentSlip = new BankartSlipConverter().toSlip(responseMessage);
							if (message.isVoid()) {
								callback.onVoided(responseMessage.getMessage(), String.valueOf(responseMessage.getTransactionNumber()), electronicPaymentSlip);
							} else {
								callback.onSuccess(responseMessage.getMessage(), String.valueOf(responseMessage.getTransactionNumber()), electronicPaymentSlip);
							}
							if (OrganizationUnitSettings.getInstance().isBankartPrintSlip() && message.getPrinterFlag() == PrinterFlag.PRINTED_BY_ECR) {
								// The printed slip is a second conversion of the response,
								// separate from the one given to the callback.
								printSlip(new BankartSlipConverter().toSlip(responseMessage));
							}
						} else {
							LOG.info("Received transaction flag: " + responseMessage.getTransactionFlag());
							PaymentStatusHolderImpl.getInstance().updateStatus(transactionIdentifier, TransactionState.CANCELLED);
							callback.onTransactionFailedOnService(responseMessage.getMessage());
						}
					}
					
					@Override
					public void onHold(HoldMessage holdMessage) {
						PaymentStatusHolderImpl.getInstance().updateStatus(transactionIdentifier, TransactionState.PENDING);
						callback.onPending(holdMessage.getMessage());						
					}
					
					@Override
					public void onCancelled(String cancelMessage) {
						PaymentStatusHolderImpl.getInstance().updateStatus(transactionIdentifier, TransactionState.CANCELLED);
						callback.onCanceled(cancelMessage);
					}			
				}, LOG);
				// The retry count and the last retry timeout come from configuration, with
				// defaults of 5 and 4000 ms.
				communication.start(getMaxRetryCount(), getLastRetryTimeoutMs());
			} catch (TerminalTimeOutException e) {
				LOG.error("Can not connect to POS terminal. Transaction started: " + e.isTransactionStarted(), e);
				try {
					// The exception tells whether the terminal had already begun the transaction.
					// If it had, the outcome is unknown and the task is queued for a later status
					// check. If not, the attempt counts as a failed initialization.
					if (e.isTransactionStarted()) {
						LOG.error("Advantik apparently lost connection with terminal during transaction", e);
						callback.onTransactionStatusUnknown(timeoutMessage);
						PaymentStatusHolderImpl.getInstance().updateStatus(transactionIdentifier, TransactionState.UNKNOWN);
						PendingTasksQueue.getInstance().put(this);
					} else {
						PaymentStatusHolderImpl.getInstance().updateStatus(transactionIdentifier, TransactionState.INITIALIZATIONERROR);
						callback.onException(timeoutMessage);
					}
				} catch (BankartPaymentNotFoundException ex) {
					LOG.error(ex.getMessage(), ex);
				}
			} catch (ProtocolException e) {
				LOG.error("Protocol exception", e);
				PaymentStatusHolderImpl.getInstance().updateStatus(transactionIdentifier, TransactionState.INITIALIZATIONERROR);
				callback.onException(I18n.i18n("BankartPlugin.ProtocolException", "Protocol exception. Please contact support."));
			} catch (LrcException e) {
				LOG.error("LrcException", e);
				PaymentStatusHolderImpl.getInstance().updateStatus(transactionIdentifier, TransactionState.INITIALIZATIONERROR);
				callback.onException(I18n.i18n("BankartPlugin.LrcException", "LRC exception. Please contact support."));
			} catch (PrintingException e) {
				// Rethrown so that the Throwable catch below does not turn a print failure into an
				// "Unexpected exception" callback; the finally block still runs.
				throw e;
			} catch (TerminalNotRespondingException e) {
				LOG.error("Terminal not responding after 3 retries.", e);
				PaymentStatusHolderImpl.getInstance().updateStatus(transactionIdentifier, TransactionState.INITIALIZATIONERROR);
				callback.onException(timeoutMessage);
			} catch (BankartPaymentNotFoundException e) {
				LOG.error(e.getMessage(), e);
			} catch (Throwable e) {
				LOG.error("UnexpectedException", e);
				PaymentStatusHolderImpl.getInstance().updateStatus(transactionIdentifier, TransactionState.INITIALIZATIONERROR);
				callback.onException("Unexpected exception");
			} finally {
				LOG.info("Closing terminal socket in finally block...");
				// Cancels the task before closing the socket, on every exit from the inner try,
				// including the rethrown PrintingException.
				BankartTaskExecutor.getInstance().cancelTask(this);
				terminal.close();
			}
		} catch (IOException e) {
			LOG.error("Communication error with terminal", e);
			BankartTaskExecutor.getInstance().cancelTask(this);
			PaymentStatusHolderImpl.getInstance().updateStatus(transactionIdentifier, TransactionState.INITIALIZATIONERROR);
			callback.onException(timeoutMessage);
		}
	}
	
	private int getMaxRetryCount() {
		return Configuration.getIntProperty("BankartTerminalRetryCount", 5);
	}
	
	private int getLastRetryTimeoutMs() {
		return Configuration.getIntProperty("BankartTerminalLastRetryTimeoutMilliSeconds", 4000);
	}

	@Override
	public void printSlip(ElectronicPaymentSlip slip) {
		PosTerminalSlipPrinter slipPrinter = new PosTerminalSlipPrinter();
		slipPrinter.printAfterReceiptIssued(slip);
	}

	/**
	 * Picks the new state from the current one: a task still INITIALIZING becomes
	 * INITIALIZATIONERROR, and any other state, for example PENDING, becomes UNKNOWN. A status
	 * must already exist for transactionIdentifier, because its state is read directly.
	 */
	public void handleTerminalOccupiedException() {
		Status status = PaymentStatusHolderImpl.getInstance().getStatus(transactionIdentifier);
		TransactionState newState = status.getTransactionState() == TransactionState.INITIALIZING ? TransactionState.INITIALIZATIONERROR : TransactionState.UNKNOWN;
		PaymentStatusHolderImpl.getInstance().updateStatus(transactionIdentifier, newState, "");
	}
	
	public PaymentPluginTaskCallback getCallback() {
		return callback;
	}

	/**
	 * Tasks rebuilt by OnStartupQueueInitializer are created with a null callback; this setter
	 * supplies one.
	 */
	public void setCallback(PaymentPluginTaskCallback callback) {
		this.callback = callback;
	}

	public boolean isVoidTask() {
		return message.isVoid();
	}
}
