/*
 * Defines the callbacks through which request outcomes and the terminal's own notifications reach
 * the cash register. Terminal.addListener passes each registered listener on to its backend
 * routing. Completions take a TimEvent, and some also take the result object. Notifications such
 * as disconnected, keyPressed or deferredAuth take the Terminal directly. Only printReceipts has a
 * default body, so a direct implementer must write every other method; DefaultTerminalListener
 * does this with empty bodies.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.Reason;
import com.velneria.timapi.constants.UpdateStatus;

import java.util.List;

/**
 * Receives the outcome of every asynchronous terminal request and the notifications the terminal
 * sends on its own. Each request completion carries a TimEvent whose exception is null on success.
 */
public interface TerminalListener {

	/**
	 * Adding an abstract method here breaks each implementer that does not inherit a body for it,
	 * DefaultTerminalListener included. A default method, as printReceipts has, avoids that.
	 */
	void connectCompleted(TimEvent evt);

	void activateCompleted(TimEvent evt, ActivateResponse response);

	void applicationInformationCompleted(TimEvent evt);

	void balanceCompleted(TimEvent evt, BalanceResponse response);

	void changeSettingsCompleted(TimEvent evt);

	void commitCompleted(TimEvent evt, PrintData printList);

	void counterRequestCompleted(TimEvent evt, Counters counters);

	void deactivateCompleted(TimEvent evt, DeactivateResponse response);

	void dccRatesCompleted(TimEvent evt, PrintData printList);

	void hardwareInformationCompleted(TimEvent evt, HardwareInformationResponse response);

	void initTransactionCompleted(TimEvent evt, CardData data);

	void initTransactionWithDialogCompleted(TimEvent evt, InitTransactionResponse response);

	void loginCompleted(TimEvent evt);

	void logoutCompleted(TimEvent evt);

	void rebootCompleted(TimEvent evt);

	void reconciliationCompleted(TimEvent evt, ReconciliationResponse response);

	void receiptRequestCompleted(TimEvent evt, ReceiptRequestResponse response);

	void reconfigCompleted(TimEvent evt, PrintData data);

	void rollbackCompleted(TimEvent evt, PrintData printList);

	void softwareUpdateCompleted(TimEvent evt, UpdateStatus status);

	void systemInformationCompleted(TimEvent evt, SystemInformationResponse response);

	/**
	 * Terminal relies on its own listener getting this call to set the status back to IDLE after
	 * transactionAsync. If the call never comes, the terminal reports BUSY until a later
	 * synchronous transaction or disconnect.
	 */
	void transactionCompleted(TimEvent evt, TransactionResponse response);

	void terminalStatusChanged(Terminal terminal);

	void disconnected(Terminal terminal, TimException reason);

	void closeReaderCompleted(TimEvent evt);

	void openReaderCompleted(TimEvent evt);

	void ejectCardCompleted(TimEvent evt);

	void openMaintenanceWindowCompleted(TimEvent evt);

	void closeMaintenanceWindowCompleted(TimEvent evt);

	void activateServiceMenuCompleted(TimEvent evt);

	void openDialogModeCompleted(TimEvent evt);

	void closeDialogModeCompleted(TimEvent evt);

	void showSignatureCaptureCompleted(TimEvent evt, ShowSignatureCaptureResponse response);

	void showDialogCompleted(TimEvent evt, ShowDialogResponse response);

	void sendCardCommandCompleted(TimEvent evt, List<CommandResponse> cmdResponse);

	void printOnTerminal(TimEvent evt);

	void balanceInquiryCompleted(TimEvent evt, BalanceInquiryResponse response);

	void deferredAuth(Terminal terminal, TransactionResponse response);

	void licenseChanged(Terminal terminal);

	void keyPressed(Terminal terminal, Reason reason);

	void screenshot(Terminal terminal, ScreenshotInformation information);

	/**
	 * Unlike a request failure, this error arrives with the Terminal and carries no TimEvent.
	 */
	void errorNotification(Terminal terminal, TimException error);

	void vasInfo(Terminal terminal, VasCheckoutInformation vasCheckoutInfo);

	void loyaltyDataCompleted(TimEvent evt, CardData cardData);

	void startCheckoutCompleted(TimEvent evt);

	void finishCheckoutCompleted(TimEvent evt, VasCheckoutInformation vasCheckoutInfo);

	void provideLoyaltyBasketCompleted(TimEvent evt, List<LoyaltyItem> loyaltyItems);

	void provideVasResultCompleted(TimEvent evt, VasResult vasResult);

	void requestAliasCompleted(TimEvent evt, String alias);

	void deviceMaintenanceCompleted(TimEvent evt);

	/**
	 * Receipts to print, delivered when the receipts are formatted by the cash register.
	 */
	default void printReceipts(Terminal terminal, PrintData printData) {
	}
}
