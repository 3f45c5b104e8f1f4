package com.velneria.timapi;

import com.velneria.timapi.backends.BackendRouting;
import com.velneria.timapi.constants.TransactionStatus;
import com.velneria.timapi.constants.TransactionType;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the payment terminal vendor's Terminal class, which no registry serves. It keeps the
 * settings, print options, listeners and the busy status, and hands each transaction to its
 * backends (BackendRouting and the routes of RoutingLogic). Talking to a real terminal is not part
 * of this build: see BackendSixml.
 */
public class Terminal {

	/**
	 * Root of the loggers of the terminal library.
	 */
	public static final String LOGGER_NAME = "com.velneria.timapi";

	private final TerminalSettings settings;
	private final List<PrintOption> printOptions = new ArrayList<PrintOption>();
	private final BackendRouting backend;
	private volatile TransactionStatus transactionStatus = TransactionStatus.IDLE;

	public Terminal(TerminalSettings settings) {
		this.settings = settings;
		this.backend = new BackendRouting(this);
		// An asynchronous transaction ends the busy status when its outcome arrives.
		backend.addListener(new DefaultTerminalListener() {
			@Override
			public void transactionCompleted(TimEvent evt, TransactionResponse response) {
				transactionStatus = TransactionStatus.IDLE;
			}
		});
	}

	public TerminalSettingsImmutable getSettings() {
		return settings;
	}

	public String getLoggerName() {
		return LOGGER_NAME;
	}

	/**
	 * The live list of print options; callers edit it in place.
	 */
	public List<PrintOption> getPrintOptions() {
		return printOptions;
	}

	/**
	 * BUSY while a transaction runs, otherwise IDLE.
	 */
	public TerminalStatus getTerminalStatus() {
		return new TerminalStatus(transactionStatus);
	}

	public void addListener(TerminalListener listener) {
		backend.addListener(listener);
	}

	public TransactionResponse transaction(TransactionType type, Amount amount) throws TimException {
		return transaction(type, toRequest(amount));
	}

	public TransactionResponse transaction(TransactionType type, TransactionRequest request) throws TimException {
		transactionStatus = TransactionStatus.BUSY;
		try {
			return backend.transaction(type, request);
		} finally {
			transactionStatus = TransactionStatus.IDLE;
		}
	}

	/**
	 * Returns at once; the outcome goes to the listeners' transactionCompleted.
	 */
	public void transactionAsync(TransactionType type, Amount amount) {
		transactionAsync(type, toRequest(amount));
	}

	public void transactionAsync(TransactionType type, TransactionRequest request) {
		transactionStatus = TransactionStatus.BUSY;
		backend.transactionAsync(type, request);
	}

	/**
	 * Ends the connection to the terminal and releases the backends.
	 */
	public void disconnect() throws TimException {
		backend.dispose();
		transactionStatus = TransactionStatus.IDLE;
	}

	private static TransactionRequest toRequest(Amount amount) {
		TransactionRequest request = new TransactionRequest();
		request.setAmount(amount);
		return request;
	}
}
