/*
 * Runs terminal requests through transaction logic that subclasses supply, and passes each outcome
 * to a list of registered listeners. Subclasses implement transaction. transactionAsync runs it on
 * a worker thread and always ends in notifyTransactionCompleted. Each notify method walks the
 * listener list in registration order and calls one matching listener method, usually with the
 * terminal and an optional exception wrapped in a new TimEvent. The listener list is the only
 * mutable state: the threads that add listeners, dispose and notify all share it, and once dispose
 * empties it, later notifications reach nobody.
 */
package com.velneria.timapi.backends;

import com.velneria.timapi.ActivateResponse;
import com.velneria.timapi.BalanceInquiryResponse;
import com.velneria.timapi.BalanceResponse;
import com.velneria.timapi.CardData;
import com.velneria.timapi.CommandResponse;
import com.velneria.timapi.Counters;
import com.velneria.timapi.DeactivateResponse;
import com.velneria.timapi.HardwareInformationResponse;
import com.velneria.timapi.InitTransactionResponse;
import com.velneria.timapi.LoyaltyItem;
import com.velneria.timapi.PrintData;
import com.velneria.timapi.ReceiptRequestResponse;
import com.velneria.timapi.ReconciliationResponse;
import com.velneria.timapi.ScreenshotInformation;
import com.velneria.timapi.ShowDialogResponse;
import com.velneria.timapi.ShowSignatureCaptureResponse;
import com.velneria.timapi.SystemInformationResponse;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.TerminalListener;
import com.velneria.timapi.TimEvent;
import com.velneria.timapi.TimException;
import com.velneria.timapi.TransactionRequest;
import com.velneria.timapi.TransactionResponse;
import com.velneria.timapi.VasCheckoutInformation;
import com.velneria.timapi.VasResult;
import com.velneria.timapi.constants.Reason;
import com.velneria.timapi.constants.TransactionType;
import com.velneria.timapi.constants.UpdateStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One way of carrying out terminal requests. Its outcomes go to the registered listeners through the
 * notify methods.
 */
public abstract class Backend {

	/**
	 * Set once at construction and handed to every listener call, either inside a TimEvent or
	 * directly, so a listener can tell which terminal an outcome belongs to.
	 */
	private final Terminal terminal;
	/**
	 * A copy-on-write list lets a notify loop iterate over a snapshot while another thread adds
	 * listeners or calls dispose, without a ConcurrentModificationException. A change made during
	 * a loop only shows in the next notification.
	 */
	private final List<TerminalListener> listeners = new CopyOnWriteArrayList<TerminalListener>();

	/**
	 * Protected, so only subclasses create a backend. The terminal is stored as given, with no
	 * null check.
	 */
	protected Backend(Terminal terminal) {
		this.terminal = terminal;
	}

	public Terminal getTerminal() {
		return terminal;
	}

	/**
	 * Duplicates are kept, so a listener added twice receives every event twice. No method here
	 * removes a single listener.
	 */
	public void addListener(TerminalListener listener) {
		listeners.add(listener);
	}

	/**
	 * Releases the backend; it notifies no listener afterwards.
	 */
	public void dispose() {
		// Only the listener list is cleared; nothing else is released. A listener added after this
		// call is notified again.
		listeners.clear();
	}

	/**
	 * Carries out a transaction and waits for its response.
	 */
	public abstract TransactionResponse transaction(TransactionType type, TransactionRequest request) throws TimException;

	/**
	 * Carries out a transaction in the background; the response or failure goes to
	 * transactionCompleted.
	 */
	public void transactionAsync(final TransactionType type, final TransactionRequest request) {
		// Each call starts a new thread, so concurrent async transactions run in parallel and
		// their completions may reach listeners in any order.
		new Thread(() -> {
			try {
				// Both transaction and the listener calls run on this worker thread, not on the
				// caller's thread. On success the event carries a null exception.
				notifyTransactionCompleted(null, transaction(type, request));
			} catch (TimException e) {
				// A TimException is reported as the event's exception, with a null response. Only
				// this exception type is turned into a notification.
				notifyTransactionCompleted(e, null);
			}
		}, "TimTransaction").start();
	}

	/**
	 * Every notify...Completed method follows this shape. The exception is null on success, as
	 * transactionAsync passes it, and each listener gets its own new TimEvent rather than a shared
	 * one.
	 */
	public void notifyConnectCompleted(TimException exception) {
		// If a listener throws, the loop stops, later listeners miss this event, and the exception
		// goes back to whoever called the notify method.
		for (TerminalListener listener : listeners) {
			listener.connectCompleted(new TimEvent(terminal, exception));
		}
	}

	/**
	 * In variants that carry a result, the response is passed unchanged beside the event. The
	 * exception and the response are not checked against each other.
	 */
	public void notifyActivateCompleted(TimException exception, ActivateResponse response) {
		for (TerminalListener listener : listeners) {
			listener.activateCompleted(new TimEvent(terminal, exception), response);
		}
	}

	public void notifyApplicationInformationCompleted(TimException exception) {
		for (TerminalListener listener : listeners) {
			listener.applicationInformationCompleted(new TimEvent(terminal, exception));
		}
	}

	public void notifyBalanceCompleted(TimException exception, BalanceResponse response) {
		for (TerminalListener listener : listeners) {
			listener.balanceCompleted(new TimEvent(terminal, exception), response);
		}
	}

	public void notifyChangeSettingsCompleted(TimException exception) {
		for (TerminalListener listener : listeners) {
			listener.changeSettingsCompleted(new TimEvent(terminal, exception));
		}
	}

	public void notifyCommitCompleted(TimException exception, PrintData printList) {
		for (TerminalListener listener : listeners) {
			listener.commitCompleted(new TimEvent(terminal, exception), printList);
		}
	}

	/**
	 * The counters object goes to every listener as the same reference, so a change one listener
	 * makes is seen by the listeners after it.
	 */
	public void notifyCounterRequestCompleted(TimException exception, Counters counters) {
		for (TerminalListener listener : listeners) {
			listener.counterRequestCompleted(new TimEvent(terminal, exception), counters);
		}
	}

	public void notifyDeactivateCompleted(TimException exception, DeactivateResponse response) {
		for (TerminalListener listener : listeners) {
			listener.deactivateCompleted(new TimEvent(terminal, exception), response);
		}
	}

	public void notifyDccRatesCompleted(TimException exception, PrintData printList) {
		for (TerminalListener listener : listeners) {
			listener.dccRatesCompleted(new TimEvent(terminal, exception), printList);
		}
	}

	public void notifyHardwareInformationCompleted(TimException exception, HardwareInformationResponse response) {
		for (TerminalListener listener : listeners) {
			listener.hardwareInformationCompleted(new TimEvent(terminal, exception), response);
		}
	}

	public void notifyInitTransactionCompleted(TimException exception, CardData data) {
		for (TerminalListener listener : listeners) {
			listener.initTransactionCompleted(new TimEvent(terminal, exception), data);
		}
	}

	public void notifyInitTransactionWithDialogCompleted(TimException exception, InitTransactionResponse response) {
		for (TerminalListener listener : listeners) {
			listener.initTransactionWithDialogCompleted(new TimEvent(terminal, exception), response);
		}
	}

	public void notifyLoginCompleted(TimException exception) {
		for (TerminalListener listener : listeners) {
			listener.loginCompleted(new TimEvent(terminal, exception));
		}
	}

	public void notifyLogoutCompleted(TimException exception) {
		for (TerminalListener listener : listeners) {
			listener.logoutCompleted(new TimEvent(terminal, exception));
		}
	}

	public void notifyRebootCompleted(TimException exception) {
		for (TerminalListener listener : listeners) {
			listener.rebootCompleted(new TimEvent(terminal, exception));
		}
	}

	public void notifyReconciliationCompleted(TimException exception, ReconciliationResponse response) {
		for (TerminalListener listener : listeners) {
			listener.reconciliationCompleted(new TimEvent(terminal, exception), response);
		}
	}

	public void notifyReceiptRequestCompleted(TimException exception, ReceiptRequestResponse response) {
		for (TerminalListener listener : listeners) {
			listener.receiptRequestCompleted(new TimEvent(terminal, exception), response);
		}
	}

	public void notifyReconfigCompleted(TimException exception, PrintData data) {
		for (TerminalListener listener : listeners) {
			listener.reconfigCompleted(new TimEvent(terminal, exception), data);
		}
	}

	public void notifyRollbackCompleted(TimException exception, PrintData printList) {
		for (TerminalListener listener : listeners) {
			listener.rollbackCompleted(new TimEvent(terminal, exception), printList);
		}
	}

	public void notifySoftwareUpdateCompleted(TimException exception, UpdateStatus status) {
		for (TerminalListener listener : listeners) {
			listener.softwareUpdateCompleted(new TimEvent(terminal, exception), status);
		}
	}

	public void notifySystemInformationCompleted(TimException exception, SystemInformationResponse response) {
		for (TerminalListener listener : listeners) {
			listener.systemInformationCompleted(new TimEvent(terminal, exception), response);
		}
	}

	/**
	 * transactionAsync calls this from its worker thread in both outcomes. A subclass that reports
	 * on its own would call it from whatever thread it runs on.
	 */
	public void notifyTransactionCompleted(TimException exception, TransactionResponse response) {
		for (TerminalListener listener : listeners) {
			listener.transactionCompleted(new TimEvent(terminal, exception), response);
		}
	}

	/**
	 * This and the other notifications without a TimEvent give the listener the terminal itself.
	 */
	public void notifyTerminalStatusChanged() {
		for (TerminalListener listener : listeners) {
			listener.terminalStatusChanged(terminal);
		}
	}

	/**
	 * The reason is handed straight to the listener, not wrapped in a TimEvent, and may be
	 * whatever the caller supplies.
	 */
	public void notifyDisconnected(TimException reason) {
		for (TerminalListener listener : listeners) {
			listener.disconnected(terminal, reason);
		}
	}

	public void notifyCloseReaderCompleted(TimException exception) {
		for (TerminalListener listener : listeners) {
			listener.closeReaderCompleted(new TimEvent(terminal, exception));
		}
	}

	public void notifyOpenReaderCompleted(TimException exception) {
		for (TerminalListener listener : listeners) {
			listener.openReaderCompleted(new TimEvent(terminal, exception));
		}
	}

	public void notifyEjectCardCompleted(TimException exception) {
		for (TerminalListener listener : listeners) {
			listener.ejectCardCompleted(new TimEvent(terminal, exception));
		}
	}

	public void notifyOpenMaintenanceWindowCompleted(TimException exception) {
		for (TerminalListener listener : listeners) {
			listener.openMaintenanceWindowCompleted(new TimEvent(terminal, exception));
		}
	}

	public void notifyCloseMaintenanceWindowCompleted(TimException exception) {
		for (TerminalListener listener : listeners) {
			listener.closeMaintenanceWindowCompleted(new TimEvent(terminal, exception));
		}
	}

	public void notifyActivateServiceMenuCompleted(TimException exception) {
		for (TerminalListener listener : listeners) {
			listener.activateServiceMenuCompleted(new TimEvent(terminal, exception));
		}
	}

	public void notifyOpenDialogModeCompleted(TimException exception) {
		for (TerminalListener listener : listeners) {
			listener.openDialogModeCompleted(new TimEvent(terminal, exception));
		}
	}

	public void notifyCloseDialogModeCompleted(TimException exception) {
		for (TerminalListener listener : listeners) {
			listener.closeDialogModeCompleted(new TimEvent(terminal, exception));
		}
	}

	public void notifyShowSignatureCaptureCompleted(TimException exception, ShowSignatureCaptureResponse response) {
		for (TerminalListener listener : listeners) {
			listener.showSignatureCaptureCompleted(new TimEvent(terminal, exception), response);
		}
	}

	public void notifyShowDialogCompleted(TimException exception, ShowDialogResponse response) {
		for (TerminalListener listener : listeners) {
			listener.showDialogCompleted(new TimEvent(terminal, exception), response);
		}
	}

	/**
	 * The command response list is passed as the same reference to every listener, not copied per
	 * listener.
	 */
	public void notifySendCardCommandCompleted(TimException exception, List<CommandResponse> cmdResponse) {
		for (TerminalListener listener : listeners) {
			listener.sendCardCommandCompleted(new TimEvent(terminal, exception), cmdResponse);
		}
	}

	/**
	 * The listener method here is printOnTerminal, not a ...Completed name, so a search by the
	 * notify method's name will not find the callback.
	 */
	public void notifyPrintOnTerminalCompleted(TimException exception) {
		for (TerminalListener listener : listeners) {
			listener.printOnTerminal(new TimEvent(terminal, exception));
		}
	}

	public void notifyBalanceInquiryCompleted(TimException exception, BalanceInquiryResponse response) {
		for (TerminalListener listener : listeners) {
			listener.balanceInquiryCompleted(new TimEvent(terminal, exception), response);
		}
	}

	/**
	 * There is no exception parameter, so this path can only deliver a response, not a failure.
	 */
	public void notifyDeferredAuth(TransactionResponse response) {
		for (TerminalListener listener : listeners) {
			listener.deferredAuth(terminal, response);
		}
	}

	/**
	 * The Reason value is forwarded unchanged to every listener, with no filtering.
	 */
	public void notifyKeyPressed(Reason reason) {
		for (TerminalListener listener : listeners) {
			listener.keyPressed(terminal, reason);
		}
	}

	/**
	 * Screenshot information goes directly to the listener with the terminal, without a TimEvent.
	 */
	public void notifyScreenshot(ScreenshotInformation information) {
		for (TerminalListener listener : listeners) {
			listener.screenshot(terminal, information);
		}
	}

	/**
	 * Errors reported here are not tied to a request, so the TimException is passed bare rather
	 * than inside an event.
	 */
	public void notifyErrorNotification(TimException error) {
		for (TerminalListener listener : listeners) {
			listener.errorNotification(terminal, error);
		}
	}

	/**
	 * Delivers checkout information without an event. notifyFinishCheckoutCompleted carries the
	 * same type as the result of a completion.
	 */
	public void notifyVasInfo(VasCheckoutInformation vasCheckoutInfo) {
		for (TerminalListener listener : listeners) {
			listener.vasInfo(terminal, vasCheckoutInfo);
		}
	}

	public void notifyLoyaltyDataCompleted(TimException exception, CardData cardData) {
		for (TerminalListener listener : listeners) {
			listener.loyaltyDataCompleted(new TimEvent(terminal, exception), cardData);
		}
	}

	public void notifyStartCheckoutCompleted(TimException exception) {
		for (TerminalListener listener : listeners) {
			listener.startCheckoutCompleted(new TimEvent(terminal, exception));
		}
	}

	/**
	 * Same VasCheckoutInformation type as notifyVasInfo, here paired with a TimEvent that can
	 * carry a failure.
	 */
	public void notifyFinishCheckoutCompleted(TimException exception, VasCheckoutInformation vasCheckoutInfo) {
		for (TerminalListener listener : listeners) {
			listener.finishCheckoutCompleted(new TimEvent(terminal, exception), vasCheckoutInfo);
		}
	}

	/**
	 * Every listener receives the same list reference, so if the list is mutable, a change one
	 * listener makes is seen by the listeners after it.
	 */
	public void notifyProvideLoyaltyBasketCompleted(TimException exception, List<LoyaltyItem> loyaltyItems) {
		for (TerminalListener listener : listeners) {
			listener.provideLoyaltyBasketCompleted(new TimEvent(terminal, exception), loyaltyItems);
		}
	}

	public void notifyProvideVasResultCompleted(TimException exception, VasResult vasResult) {
		for (TerminalListener listener : listeners) {
			listener.provideVasResultCompleted(new TimEvent(terminal, exception), vasResult);
		}
	}

	/**
	 * The alias string is passed unchanged beside the event.
	 */
	public void notifyRequestAliasCompleted(TimException exception, String alias) {
		for (TerminalListener listener : listeners) {
			listener.requestAliasCompleted(new TimEvent(terminal, exception), alias);
		}
	}

	/**
	 * A new listener callback needs a matching notify method that follows this same loop and
	 * TimEvent pattern.
	 */
	public void notifyDeviceMaintenanceCompleted(TimException exception) {
		for (TerminalListener listener : listeners) {
			listener.deviceMaintenanceCompleted(new TimEvent(terminal, exception));
		}
	}
}
