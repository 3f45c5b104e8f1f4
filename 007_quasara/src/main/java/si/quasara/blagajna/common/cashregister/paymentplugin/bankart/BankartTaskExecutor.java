/*
 * Keeps track of which Bankart terminals are busy, so one terminal does not get two transactions
 * at once. executeTask marks a task's terminal as occupied before handing the task to the base
 * executor. cancelTask and removeTask, or a failed start, release the terminal again.
 * executeSimpleMessageTask refuses a busy terminal but never marks one itself; it connects, runs
 * the message and closes the connection on its own. Every caller shares the same occupied set
 * through the single instance returned by getInstance.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.bankart;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import si.quasara.bankart.communication.Communication;
import si.quasara.bankart.communication.LrcException;
import si.quasara.bankart.communication.MessagesHandler;
import si.quasara.bankart.communication.ProtocolException;
import si.quasara.bankart.communication.TerminalNotRespondingException;
import si.quasara.bankart.communication.TerminalTimeOutException;
import si.quasara.bankart.protocol.RequestMessage;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.AbstractPaymentPluginTaskExecutor;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.common.UserException;
import si.quasara.common.i18n.I18n;

public class BankartTaskExecutor extends AbstractPaymentPluginTaskExecutor {
	private final static Logger LOG = Logger.getLogger(BankartTaskExecutor.class);

	/**
	 * Membership uses BankartTerminal.equals, which compares the wrapped PaymentTerminal. Two
	 * BankartTerminal objects built for the same configured terminal therefore count as the same
	 * busy terminal.
	 */
	private Set<BankartTerminal> occupiedTerminals = Collections.synchronizedSet(new HashSet<BankartTerminal>());

	private static BankartTaskExecutor instance = null;

	private BankartTaskExecutor() {
	}

	/**
	 * The instance is created lazily on the first call, and later calls return that same object.
	 * This is what makes occupiedTerminals a single shared registry.
	 */
	public static BankartTaskExecutor getInstance() {
		if (instance == null) {
			instance = new BankartTaskExecutor();
		}
		return instance;
	}

	/**
	 * The terminal is closed in the finally block whatever happens, including after a failed
	 * connect. A connection IOException is logged and rethrown as a UserException, while protocol
	 * exceptions propagate unchanged.
	 */
	public synchronized void executeSimpleMessageTask(RequestMessage message, BankartTerminal terminal, MessagesHandler messagesHandler) throws ProtocolException, LrcException, TerminalNotRespondingException, TerminalTimeOutException {
		if (occupiedTerminals.contains(terminal)) {
			throw new UserException(I18n.i18n("BankartTaskExecutor.TerminalOccupied", "Terminal is busy handling another transaction"));
		}
		try {
			terminal.connect();
			new Communication(message, terminal, messagesHandler).start();
		} catch (IOException e) {
			LOG.error("Failed to connect to terminal", e);
			throw new UserException(I18n.i18n("TerminalIdAcquirer.CanNotConnect", "Failed to connect to terminal."));
		} finally {
			// A close failure is only logged, so it does not replace the exception or normal
			// return that came from the try block.
			try {
				terminal.close();
			} catch (Exception e) {
				LOG.error("Failed to close terminal", e);
			}
		}
	}

	/**
	 * A busy terminal is reported through both handleTerminalOccupiedException and the callback. A
	 * second task for an invoice id already running returns silently, without any callback.
	 */
	public synchronized void executeTask(CommunicationWrapperTask task) {
		LOG.info("Let's try to execute task for invoice " + task.getInvoice().getNumber());
		BankartTerminal terminal = task.getTerminal();
		if (occupiedTerminals.contains(terminal)) {
			String message = "Terminal " + terminal.getTid() + " na IP  naslovu " + terminal.getIp() + " je zaseden!";
			LOG.info(message);
			task.handleTerminalOccupiedException();
			task.getCallback().onTransactionStartFailure(new Exception(message));
			return;
		}
		Invoice invoice = task.getInvoice();
		long invoiceId = invoice.getId();
		if (isTaskRunning(invoiceId)) {
			LOG.info("Task for invoice " + invoice.getNumber() + " already running!");
			return;
		}
		try {
			LOG.info("Executing Bankart communication task for invoice " + invoice.getNumber() + " (" + invoice.getGrossTotal() + ")");
			// The terminal is marked occupied before delegating and stays marked after this method
			// returns, until cancelTask or removeTask frees it.
			occupiedTerminals.add(terminal);
			super.executeTask(task);
		} catch (Throwable e) {
			LOG.error("Exception while executing Bankart communication task for invoice " + invoice.getNumber() + " (" + invoice.getGrossTotal() + ")", e);
			task.getCallback().onTransactionStartFailure(e);
			occupiedTerminals.remove(terminal);
		}
	}

	/**
	 * Unlike executeTask, this method and removeTask are not synchronized and rely on the
	 * synchronized set for the removal.
	 */
	public void cancelTask(CommunicationWrapperTask task) {
		occupiedTerminals.remove(task.getTerminal());
		super.cancelTask(task);
	}

	public void removeTask(CommunicationWrapperTask task) {
		occupiedTerminals.remove(task.getTerminal());
		super.removeTask(task);
	}
}
