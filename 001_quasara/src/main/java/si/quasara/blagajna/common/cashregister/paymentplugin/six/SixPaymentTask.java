/*
 * Runs one Six card-terminal transaction, either a sale or a void, for the amount of a
 * transitional payment on an invoice. The constructor builds a SyncSixClient for the terminal's
 * IP. Its listener turns each terminal event into a status update in PaymentStatusHolderImpl plus
 * a call on the PaymentPluginTaskCallback; run then starts the operation chosen by Action. Tasks
 * are executed through SixTaskExecutor, and the listener removes the task there when the terminal
 * finishes or cancels it on unknown data. Slips sent by the terminal are converted with
 * SixSlipConverter and printed.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.six;

import com.velneria.timapi.PrintData;
import com.velneria.timapi.Receipt;
import com.velneria.timapi.TransactionInformation;
import com.velneria.timapi.constants.ResultCode;

import java.io.File;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import si.quasara.android.TransactionState;
import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.android.actions.paymentplugin.PaymentStatusHolderImpl;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTask;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTaskCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.print.PosTerminalSlipPrinter;
import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.blagajna.order.data.ElectronicPaymentSlip;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.common.util.FileUtils;
import si.quasara.six.MyTerminalListener;
import si.quasara.six.SlipPrintOption;
import si.quasara.six.SyncSixClient;
import si.quasara.six.TerminalBusyException;

public class SixPaymentTask implements PaymentPluginTask {

	private static final Logger LOG = Logger.getLogger(SixPaymentTask.class);
	/**
	 * Public because SixPlugin reports this value as its transaction timeout.
	 */
	public static final int TIMEOUT_SECONDS = 140;

	private Payment transitionalPayment;
	private Invoice invoice;
	private final PaymentPluginTaskCallback callback;
	private PaymentTerminal terminal;
	private final Action action;
	private final SyncSixClient client;

	public SixPaymentTask(final Payment transitionalPayment, final Invoice invoice, final PaymentPluginTaskCallback callback,
			PaymentTerminal terminal, final InternalTransactionId internalTransactionId, Action action) {
		this.transitionalPayment = transitionalPayment;
		this.invoice = invoice;
		this.callback = callback;
		this.terminal = terminal;
		this.action = action;
		// Client logs are written under logs/six inside the user directory returned by FileUtils.
		File logsFolder = new File(new File(FileUtils.getAdvantikUserDir(), "logs"), "six");
		// The status is set to INITIALIZING before the client exists. The listener later moves it
		// to PENDING, INITIALIZATIONERROR, PAID or CANCELLED.
		PaymentStatusHolderImpl.getInstance().updateStatus(internalTransactionId, TransactionState.INITIALIZING);
		client = new SyncSixClient(terminal.getIp(), logsFolder.getAbsolutePath(), getSlipPrintOption(terminal), new MyTerminalListener() {
			@Override
			protected void onTransactionInitialized() {
				PaymentStatusHolderImpl.getInstance().updateStatus(internalTransactionId, TransactionState.PENDING);
				// The start is reported with the DUMMY transaction data together with the
				// transitional payment.
				callback.onTransactionStarted(PaymentTransactionData.DUMMY, transitionalPayment);
			}

			@Override
			protected void onTransactionInitializationFailed(ResultCode resultCode) {
				PaymentStatusHolderImpl.getInstance().updateStatus(internalTransactionId, TransactionState.INITIALIZATIONERROR);
				// The client itself turns the result code into the message carried by the
				// exception.
				callback.onTransactionStartFailure(new RuntimeException(client.resolveErrorCodeToMessage(resultCode)));
			}

			@Override
			protected void onSlipPrintReceived(PrintData printData) {
				// Each receipt in the print data is printed as a separate slip.
				for (Receipt receipt : printData.getReceipts()) {
					printSlip(new SixSlipConverter().toSlip(receipt));
				}
			}

			@Override
			protected void onUnknownDataError() {
				// The task is cancelled in the executor before the callback reports the unknown
				// status.
				SixTaskExecutor.getInstance().cancelTask(SixPaymentTask.this);
				callback.onTransactionStatusUnknown("Stanje transakcije neznano.");
			}

			@Override
			protected void onTransactionSuccessful(TransactionInformation transactionInformation) {
				PaymentStatusHolderImpl.getInstance().updateStatus(internalTransactionId, TransactionState.PAID);
				// The Six transaction reference number from the terminal is handed to the callback
				// alongside the message; the last argument is null.
				callback.onSuccess("Plačilo je bilo uspešnp izvedeno.", transactionInformation.getSixTrxRefNum(), null);
			}

			@Override
			protected void onTransactionFailed(ResultCode resultCode) {
				PaymentStatusHolderImpl.getInstance().updateStatus(internalTransactionId, TransactionState.CANCELLED);
				LOG.error("Transackija ni uspela: " + resultCode);
				callback.onTransactionFailedOnService("Transakcija ni uspela.");
			}

			@Override
			protected void onDeactivationException(String message) {
				LOG.error(message);
			}

			@Override
			public void onFinished() {
				// The outcome has been reported; the finished task only leaves the executor.
				SixTaskExecutor.getInstance().removeTask(SixPaymentTask.this);
			}

		});
		// Level.ALL makes the client log every message it produces.
		client.setLogLevel(Level.ALL);
	}

	@Override
	public void printSlip(ElectronicPaymentSlip slip) {
		PosTerminalSlipPrinter slipPrinter = new PosTerminalSlipPrinter();
		slipPrinter.print(slip);
	}

	@NotNull
	private SlipPrintOption getSlipPrintOption(PaymentTerminal terminal) {
	// Maps the workstation setting onto the Six client's own enum. Any value other than
	// BY_TERMINAL, including null, yields BY_ECR.
	if (terminal.getSlipPrintOption() == si.quasara.blagajna.common.workstation.data.SlipPrintOption.BY_TERMINAL) {
			return SlipPrintOption.BY_TERMINAL;
		} else {
			return SlipPrintOption.BY_ECR;
		}
	}

	@Override
	public long getInvoiceId() {
		return invoice.getId();
	}

	@Override
	public Invoice getInvoice() {
		return invoice;
	}

	@Override
	public boolean cancel() {
		SixTaskExecutor.getInstance().removeTask(this);
		callback.onCanceled("Transakcija preklicana");
		return true;
	}

	@Override
	public Payment getPayment() {
		return transitionalPayment;
	}
	
	@Override
	public void run() {
		try {
			// The same amount, the payment's money in order currency converted to a double, drives
			// both a sale and a void.
			final double amount = transitionalPayment.getMoneyPaidInOrderCurrency().getAmount().doubleValue();
			switch (action) {
				case SALE:
					client.startTransaction(amount);
					break;
				case VOID:
					client.voidTransaction(amount);
					break;
				default:
					// Neither of the two current Action values reaches this branch; it rejects any
					// value added later.
					throw new IllegalArgumentException("Unknown action " + action);
			}
		} catch (TerminalBusyException e) {
			// A busy terminal is reported as a start failure instead of propagating out of run.
			LOG.info("Six terminal on IP " + terminal.getIp() + " is busy.");
			callback.onTransactionStartFailure(new RuntimeException("Terminal je zaseden."));
		}
	}
	
	/**
	 * Selects whether run starts a sale or voids a transaction on the client.
	 */
	public enum Action {
		SALE, VOID
	}
}
