/*
 * Relays every terminal callback from one backend to a parent Backend, turning each listener event
 * into the parent's matching notify call. Completion callbacks that carry a TimEvent unwrap it and
 * pass on only evt.getException(), plus the payload if there is one. Callbacks that carry a
 * Terminal drop it and pass on only their payload or reason. In RoutingLogic, each created backend
 * gets its own ForwardListener whose parent is the same BackendRouting, so results from the SIXml
 * backend and, when configured, the Saferpay backend all reach one router.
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
import com.velneria.timapi.TransactionResponse;
import com.velneria.timapi.VasCheckoutInformation;
import com.velneria.timapi.VasResult;
import com.velneria.timapi.constants.Reason;
import com.velneria.timapi.constants.UpdateStatus;

import java.util.List;

/**
 * Registers as a TerminalListener at an underlying backend
 * and simply forwards all requests to it's parent.
 * 
 */
public class ForwardListener implements TerminalListener {

	/**
	 * Receives every forwarded callback. The constructor guarantees it is non-null and the field
	 * is final, so the forwarding methods call it without checks.
	 */
	final Backend _parent;
	
	/**
	 * Rejects a null parent with an IllegalArgumentException that has no message, so a missing
	 * parent fails when the listener is built rather than on the first terminal event.
	 */
	public ForwardListener(Backend parent) {
		if(parent == null) {
			throw new IllegalArgumentException();
		}
		this._parent = parent;
	}

	/**
	 * This and every other TimEvent-based method read evt.getException() before forwarding, so evt
	 * must not be null. The event object itself never reaches the parent, only its exception.
	 */
	@Override
	public void connectCompleted(TimEvent evt) {
		_parent.notifyConnectCompleted(evt.getException());
	}

	@Override
	public void activateCompleted(TimEvent evt, ActivateResponse response) {
		_parent.notifyActivateCompleted(evt.getException(), response);
	}

	@Override
	public void applicationInformationCompleted(TimEvent evt) {
		_parent.notifyApplicationInformationCompleted(evt.getException());
	}

	@Override
	public void balanceCompleted(TimEvent evt, BalanceResponse response) {
		_parent.notifyBalanceCompleted(evt.getException(), response);
	}

	@Override
	public void changeSettingsCompleted(TimEvent evt) {
		_parent.notifyChangeSettingsCompleted(evt.getException());
	}

	/**
	 * Commit, DCC rates, reconfig and rollback completions all carry PrintData, but each goes to
	 * its own notify method, so the parent can tell which operation produced the print data.
	 */
	@Override
	public void commitCompleted(TimEvent evt, PrintData printList) {
		_parent.notifyCommitCompleted(evt.getException(), printList);
	}

	@Override
	public void counterRequestCompleted(TimEvent evt, Counters counters) {
		_parent.notifyCounterRequestCompleted(evt.getException(), counters);
	}

	@Override
	public void deactivateCompleted(TimEvent evt, DeactivateResponse response) {
		_parent.notifyDeactivateCompleted(evt.getException(), response);
	}

	@Override
	public void dccRatesCompleted(TimEvent evt, PrintData printList) {
		_parent.notifyDccRatesCompleted(evt.getException(), printList);
	}

	@Override
	public void hardwareInformationCompleted(TimEvent evt, HardwareInformationResponse response) {
		_parent.notifyHardwareInformationCompleted(evt.getException(), response);
	}

	/**
	 * There are two init-transaction completions: this one passes CardData, and the dialog variant
	 * below passes an InitTransactionResponse. They map to different notify methods and must not
	 * be swapped.
	 */
	@Override
	public void initTransactionCompleted(TimEvent evt, CardData data) {
		_parent.notifyInitTransactionCompleted(evt.getException(), data);
	}

	@Override
	public void initTransactionWithDialogCompleted(TimEvent evt, InitTransactionResponse response) {
		_parent.notifyInitTransactionWithDialogCompleted(evt.getException(), response);
	}

	@Override
	public void loginCompleted(TimEvent evt) {
		_parent.notifyLoginCompleted(evt.getException());
	}

	@Override
	public void logoutCompleted(TimEvent evt) {
		_parent.notifyLogoutCompleted(evt.getException());
	}

	@Override
	public void rebootCompleted(TimEvent evt) {
		_parent.notifyRebootCompleted(evt.getException());
	}

	@Override
	public void reconciliationCompleted(TimEvent evt, ReconciliationResponse response) {
		_parent.notifyReconciliationCompleted(evt.getException(), response);
	}

	@Override
	public void receiptRequestCompleted(TimEvent evt, ReceiptRequestResponse response) {
		_parent.notifyReceiptRequestCompleted(evt.getException(), response);
	}

	@Override
	public void reconfigCompleted(TimEvent evt, PrintData data) {
		_parent.notifyReconfigCompleted(evt.getException(), data);
	}

	@Override
	public void rollbackCompleted(TimEvent evt, PrintData printList) {
		_parent.notifyRollbackCompleted(evt.getException(), printList);
	}

	@Override
	public void softwareUpdateCompleted(TimEvent evt, UpdateStatus status) {
		_parent.notifySoftwareUpdateCompleted(evt.getException(), status);
	}

	@Override
	public void systemInformationCompleted(TimEvent evt, SystemInformationResponse response) {
		_parent.notifySystemInformationCompleted(evt.getException(), response);
	}

	@Override
	public void transactionCompleted(TimEvent evt, TransactionResponse response) {
		_parent.notifyTransactionCompleted(evt.getException(), response);
	}

	/**
	 * The Terminal argument is dropped and notifyTerminalStatusChanged receives nothing. The
	 * parent learns only that a status change happened, not which terminal or what changed.
	 */
	@Override
	public void terminalStatusChanged(Terminal terminal) {
		_parent.notifyTerminalStatusChanged();
	}

	/**
	 * There is no TimEvent here. The TimException reason is passed straight on as the disconnect
	 * cause.
	 */
	@Override
	public void disconnected(Terminal terminal, TimException reason) {
		_parent.notifyDisconnected(reason);
	}

	@Override
	public void closeReaderCompleted(TimEvent evt) {
		_parent.notifyCloseReaderCompleted(evt.getException());
	}

	@Override
	public void openReaderCompleted(TimEvent evt) {
		_parent.notifyOpenReaderCompleted(evt.getException());
	}

	@Override
	public void ejectCardCompleted(TimEvent evt) {
		_parent.notifyEjectCardCompleted(evt.getException());
	}

	@Override
	public void openMaintenanceWindowCompleted(TimEvent evt) {
		_parent.notifyOpenMaintenanceWindowCompleted(evt.getException());
	}

	@Override
	public void closeMaintenanceWindowCompleted(TimEvent evt) {
		_parent.notifyCloseMaintenanceWindowCompleted(evt.getException());
	}

	@Override
	public void activateServiceMenuCompleted(TimEvent evt) {
		_parent.notifyActivateServiceMenuCompleted(evt.getException());
	}

	@Override
	public void openDialogModeCompleted(TimEvent evt) {
		_parent.notifyOpenDialogModeCompleted(evt.getException());
	}

	@Override
	public void closeDialogModeCompleted(TimEvent evt) {
		_parent.notifyCloseDialogModeCompleted(evt.getException());
	}

	@Override
	public void showSignatureCaptureCompleted(TimEvent evt, ShowSignatureCaptureResponse response) {
		_parent.notifyShowSignatureCaptureCompleted(evt.getException(), response);
	}

	@Override
	public void showDialogCompleted(TimEvent evt, ShowDialogResponse response) {
		_parent.notifyShowDialogCompleted(evt.getException(), response);
	}

	/**
	 * The list of card command responses is handed on exactly as received. No copy is made in this
	 * method.
	 */
	@Override
	public void sendCardCommandCompleted(TimEvent evt, List<CommandResponse> cmdResponse) {
		_parent.notifySendCardCommandCompleted(evt.getException(), cmdResponse);
	}

	/**
	 * The listener method name and the parent method name differ here (printOnTerminal versus
	 * notifyPrintOnTerminalCompleted), which matters when searching for the path a print result
	 * takes.
	 */
	@Override
	public void printOnTerminal(TimEvent evt) {
		_parent.notifyPrintOnTerminalCompleted(evt.getException());
	}

	@Override
	public void balanceInquiryCompleted(TimEvent evt, BalanceInquiryResponse response) {
		_parent.notifyBalanceInquiryCompleted(evt.getException(), response);
	}

	/**
	 * The deferred authorisation forwards only the TransactionResponse, so the parent cannot tell
	 * from this call which backend's terminal produced it.
	 */
	@Override
	public void deferredAuth(Terminal terminal, TransactionResponse response) {
		_parent.notifyDeferredAuth(response);
	}

	/**
	 * Of all the callbacks in this class, this is the only one that calls nothing on _parent.
	 * License changes of a routed backend therefore never reach the parent through this listener.
	 */
	@Override
	public void licenseChanged(Terminal terminal) {
		// currently not handled here
	}

	/**
	 * This method and the three below are terminal-initiated notifications rather than
	 * completions. Each drops the Terminal and passes its single payload on unchanged.
	 */
	@Override
	public void keyPressed(Terminal terminal, Reason reason) {
		_parent.notifyKeyPressed(reason);
	}

	@Override
	public void screenshot(Terminal terminal, ScreenshotInformation information) {
		_parent.notifyScreenshot(information);
	}

	/**
	 * The error is forwarded as a plain TimException argument, separate from the
	 * exception-carrying completions above.
	 */
	@Override
	public void errorNotification(Terminal terminal, TimException error) {
		_parent.notifyErrorNotification(error);
	}

	@Override
	public void vasInfo(Terminal terminal, VasCheckoutInformation vasCheckoutInfo) {
		_parent.notifyVasInfo(vasCheckoutInfo);
	}

	/**
	 * Forwards the completed loyalty data request.
	 * 
	 * @param cardData Data related to the card/loyalty program
	 */
	@Override
	public void loyaltyDataCompleted(TimEvent evt, CardData cardData) {
		_parent.notifyLoyaltyDataCompleted(evt.getException(), cardData);
	}

	@Override
	public void startCheckoutCompleted(TimEvent evt) {
		// startCheckout has no payload, so only the exception is passed, while finishCheckout
		// below also passes the VAS checkout information.
		_parent.notifyStartCheckoutCompleted(evt.getException());
	}

	@Override
	public void finishCheckoutCompleted(TimEvent evt, VasCheckoutInformation vasCheckoutInfo) {
		_parent.notifyFinishCheckoutCompleted(evt.getException(), vasCheckoutInfo);
	}

	@Override
	public void provideLoyaltyBasketCompleted(TimEvent evt, List<LoyaltyItem> loyaltyItems) {
		// The loyalty item list is passed on as received, together with the event's exception.
		_parent.notifyProvideLoyaltyBasketCompleted(evt.getException(), loyaltyItems);
	}

	@Override
	public void provideVasResultCompleted(TimEvent evt, VasResult vasResult) {
		_parent.notifyProvideVasResultCompleted(evt.getException(), vasResult);
	}

	@Override
	public void requestAliasCompleted(TimEvent evt, String alias) {
		// The alias string is forwarded as is. Any checks on it are left to the parent's notify
		// method.
		_parent.notifyRequestAliasCompleted(evt.getException(), alias);
	}

	@Override
	public void deviceMaintenanceCompleted(TimEvent evt) {
		// This is the last completion callback. Like the other payload-free completions, it passes
		// only evt.getException() to the parent.
		_parent.notifyDeviceMaintenanceCompleted(evt.getException());
	}

}
