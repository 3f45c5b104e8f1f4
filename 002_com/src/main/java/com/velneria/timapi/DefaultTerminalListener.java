/*
 * Gives each abstract TerminalListener callback an empty body, so a listener can extend this class
 * and override only the calls it handles. Terminal does this with an anonymous subclass that
 * overrides just transactionCompleted, to set its status back to IDLE. printReceipts is not
 * overridden here, so it keeps the interface's empty default. Because every body here is empty, a
 * failed request whose callback is not overridden is dropped without any notice.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.Reason;
import com.velneria.timapi.constants.UpdateStatus;

import java.util.List;

/**
 * A TerminalListener that ignores everything; subclasses override the notifications they need.
 */
public class DefaultTerminalListener implements TerminalListener {

	/**
	 * The TimEvent is dropped unread, so an override that must react to a failed connect has to
	 * check getException itself.
	 */
	@Override
	public void connectCompleted(TimEvent evt) {
	}

	@Override
	public void activateCompleted(TimEvent evt, ActivateResponse response) {
	}

	@Override
	public void applicationInformationCompleted(TimEvent evt) {
	}

	@Override
	public void balanceCompleted(TimEvent evt, BalanceResponse response) {
	}

	@Override
	public void changeSettingsCompleted(TimEvent evt) {
	}

	@Override
	public void commitCompleted(TimEvent evt, PrintData printList) {
	}

	@Override
	public void counterRequestCompleted(TimEvent evt, Counters counters) {
	}

	@Override
	public void deactivateCompleted(TimEvent evt, DeactivateResponse response) {
	}

	@Override
	public void dccRatesCompleted(TimEvent evt, PrintData printList) {
	}

	@Override
	public void hardwareInformationCompleted(TimEvent evt, HardwareInformationResponse response) {
	}

	@Override
	public void initTransactionCompleted(TimEvent evt, CardData data) {
	}

	@Override
	public void initTransactionWithDialogCompleted(TimEvent evt, InitTransactionResponse response) {
	}

	@Override
	public void loginCompleted(TimEvent evt) {
	}

	@Override
	public void logoutCompleted(TimEvent evt) {
	}

	@Override
	public void rebootCompleted(TimEvent evt) {
	}

	@Override
	public void reconciliationCompleted(TimEvent evt, ReconciliationResponse response) {
	}

	@Override
	public void receiptRequestCompleted(TimEvent evt, ReceiptRequestResponse response) {
	}

	@Override
	public void reconfigCompleted(TimEvent evt, PrintData data) {
	}

	@Override
	public void rollbackCompleted(TimEvent evt, PrintData printList) {
	}

	@Override
	public void softwareUpdateCompleted(TimEvent evt, UpdateStatus status) {
	}

	@Override
	public void systemInformationCompleted(TimEvent evt, SystemInformationResponse response) {
	}

	/**
	 * Overriding this in a caller's listener does not change Terminal's busy status. Terminal
	 * resets that through its own listener, which is registered separately.
	 */
	@Override
	public void transactionCompleted(TimEvent evt, TransactionResponse response) {
	}

	@Override
	public void terminalStatusChanged(Terminal terminal) {
	}

	/**
	 * The cause comes as a TimException together with the Terminal, not inside a TimEvent.
	 */
	@Override
	public void disconnected(Terminal terminal, TimException reason) {
	}

	@Override
	public void closeReaderCompleted(TimEvent evt) {
	}

	@Override
	public void openReaderCompleted(TimEvent evt) {
	}

	@Override
	public void ejectCardCompleted(TimEvent evt) {
	}

	@Override
	public void openMaintenanceWindowCompleted(TimEvent evt) {
	}

	@Override
	public void closeMaintenanceWindowCompleted(TimEvent evt) {
	}

	@Override
	public void activateServiceMenuCompleted(TimEvent evt) {
	}

	@Override
	public void openDialogModeCompleted(TimEvent evt) {
	}

	@Override
	public void closeDialogModeCompleted(TimEvent evt) {
	}

	@Override
	public void showSignatureCaptureCompleted(TimEvent evt, ShowSignatureCaptureResponse response) {
	}

	@Override
	public void showDialogCompleted(TimEvent evt, ShowDialogResponse response) {
	}

	@Override
	public void sendCardCommandCompleted(TimEvent evt, List<CommandResponse> cmdResponse) {
	}

	@Override
	public void printOnTerminal(TimEvent evt) {
	}

	@Override
	public void balanceInquiryCompleted(TimEvent evt, BalanceInquiryResponse response) {
	}

	/**
	 * Hands over a full TransactionResponse outside any request completion, so there is no
	 * TimEvent and no exception to check.
	 */
	@Override
	public void deferredAuth(Terminal terminal, TransactionResponse response) {
	}

	@Override
	public void licenseChanged(Terminal terminal) {
	}

	@Override
	public void keyPressed(Terminal terminal, Reason reason) {
	}

	@Override
	public void screenshot(Terminal terminal, ScreenshotInformation information) {
	}

	/**
	 * Errors reported this way do not pass through a request's TimEvent. Left empty, they go
	 * unseen unless a subclass overrides this.
	 */
	@Override
	public void errorNotification(Terminal terminal, TimException error) {
	}

	@Override
	public void vasInfo(Terminal terminal, VasCheckoutInformation vasCheckoutInfo) {
	}

	@Override
	public void loyaltyDataCompleted(TimEvent evt, CardData cardData) {
	}

	@Override
	public void startCheckoutCompleted(TimEvent evt) {
	}

	@Override
	public void finishCheckoutCompleted(TimEvent evt, VasCheckoutInformation vasCheckoutInfo) {
	}

	@Override
	public void provideLoyaltyBasketCompleted(TimEvent evt, List<LoyaltyItem> loyaltyItems) {
	}

	@Override
	public void provideVasResultCompleted(TimEvent evt, VasResult vasResult) {
	}

	@Override
	public void requestAliasCompleted(TimEvent evt, String alias) {
	}

	/**
	 * Every callback added to TerminalListener without a default body needs a matching empty
	 * override in this class, or this class stops compiling.
	 */
	@Override
	public void deviceMaintenanceCompleted(TimEvent evt) {
	}
}
