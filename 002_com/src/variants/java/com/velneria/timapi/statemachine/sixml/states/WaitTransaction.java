package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;

import java.util.logging.Level;

/**
 * State: WaitTransaction<br/>
 * 
 */
public class WaitTransaction extends DefaultState {

    /**
     * class name
     */
    static final String CLASS_NAME = WaitTransaction.class.getCanonicalName();

    /**
     * Default constructor.
     * @param context
     *            the state context
     */
    public WaitTransaction(final AbstractContext context) {
        super(context);
    }

    /**
     * enter state {@inheritDoc} enter procedure set pending event to NONE set pending cancel to NONE arm long
     * request timeout
     */
    @Override
    public void enterState() throws Exception {
        // Stale pending event and cancel flags are cleared on entry, so a previous request's
        // leftovers are never applied to this transaction. The long request timeout is armed, not
        // the short one, and its expiry arrives as timeout() below.
        super.enterState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionArmTimeoutLongRequest();
    }

    /**
     * activate: error 'request in progress'
     */
    @Override
    public void activate() throws Exception {
        // The rejection only reports the error. The outstanding transaction keeps running and the
        // state stays WaitTransaction.
        getContext().actionErrorRequestInProgress();
    }

    /**
     * applicationInformation: error 'request in progress'
     */
    @Override
    public void applicationInformation() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * balance: error 'request in progress'
     */
    @Override
    public void balance() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * cancel: set pending cancel if an event is pending, then cancel
     */
    @Override
    public void cancel() throws Exception {
    	// Both branches call actionCancel. The pending-cancel flag is set first only when an event
    	// is pending, so it is recorded together with that event. The state stays WaitTransaction,
    	// and the outcome arrives later as a response, error or timeout event.
    	if(getContext().conditionHasPendingEvent()){
    		getContext().actionSetPendingCancel();
    		getContext().actionCancel();
    	}else{
    		getContext().actionCancel();
    	}        
    }

    /**
     * changeSettings: error 'request in progress'
     */
    @Override
    public void changeSettings() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * commit: error 'request in progress'
     */
    @Override
    public void commit() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * connect: error 'request in progress'
     */
    @Override
    public void connect() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * counterRequest: error 'request in progress'
     */
    @Override
    public void counterRequest() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * deactivate: error 'request in progress'
     */
    @Override
    public void deactivate() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * disconnect: send response (error disconnected) clear pending event clear pending cancel disconnect next
     * state 'Disconnected'
     */
    @Override
    public void disconnect() throws Exception {
        // The error response goes out first, while the request is still known. The pending flags
        // are cleared before disconnecting, so nothing pending survives into Disconnected.
        getContext().actionSendErrorResponseDisconnect();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionDisconnect();
        getContext().setState(new Disconnected(getContext()));
    }

    /**
     * dccRates: error 'request in progress'
     */
    @Override
    public void dccRates() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * hardwareInformation: error 'request in progress'
     */
    @Override
    public void hardwareInformation() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * initTransaction: error 'request in progress'
     */
    @Override
    public void initTransaction() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * initTransactionWithDialog: error 'request in progress'
     */
    @Override
    public void initTransactionWithDialog() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * login: error 'request in progress'
     */
    @Override
    public void login() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * logout: error 'request in progress'
     */
    @Override
    public void logout() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * reboot: error 'request in progress'
     */
    @Override
    public void reboot() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * reconciliation: error 'request in progress'
     */
    @Override
    public void reconciliation() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * receiptRequest: error 'request in progress'
     */
    @Override
    public void receiptRequest() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * reconfig: error 'request in progress'
     */
    @Override
    public void reconfig() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * rollback: error 'request in progress'
     */
    @Override
    public void rollback() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * softwareUpdate: error 'request in progress'
     */
    @Override
    public void softwareUpdate() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * systemInformation: error 'request in progress'
     */
    @Override
    public void systemInformation() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * transaction: error 'request in progress'
     */
    @Override
    public void transaction() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /*
     * Events
     */

    /**
     * connected: no action
     */
    @Override
    public void connected() throws Exception {
    }

    /**
     * connectFailed: clear pending event clear pending cancel next state 'ErrorState'
     */
    @Override
    public void connectFailed() throws Exception {
        // Unlike disconnect(), no error response is sent here before the move to ErrorState.
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().setState(new ErrorState(getContext()));
    }

    /**
     * responseRequest: condition 'tc == no commit'<br/>
     * process response transaction next state 'CommandFinishedInOpen'<br/>
     * <br/>
     * condition 'else'<br/>
     * process response transaction next state 'WaitForCommit'
     */
    @Override
    public void responseRequest() throws Exception {
        // Both branches process the response the same way; only the next state differs. When no
        // commit is needed, the command finishes. Otherwise WaitForCommit waits for commit or
        // rollback. The pending flags are not cleared on this path.
        if (getContext().conditionTransactionNoCommit()) {
            getContext().actionProcessResponseTransaction();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        } else {
            getContext().actionProcessResponseTransaction();
            getContext().setState(new WaitForCommit(getContext()));
        }
    }

    /**
     * responseError: clear pending event clear pending cancel process response error next state
     * 'CommandFinishedInOpen'
     */
    @Override
    public void responseError() throws Exception {
        // The pending flags are cleared before the error is processed, so the processing sees no
        // leftover cancel.
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState(new CommandFinishedInOpen(getContext()));
    }

    /**
     * responseBusy: clear pending event clear pending cancel process response error next state
     * 'CommandFinishedInOpen'
     */
    @Override
    public void responseBusy() throws Exception {
        // A busy reply takes exactly the same path as an error reply.
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState(new CommandFinishedInOpen(getContext()));
    }

    /**
     * timeout: error 'timeout' next state 'CommandFinishedInOpen'
     */
    @Override
    public void timeout() throws Exception {
        // Unlike the error paths, the pending event and cancel flags are not cleared here.
        getContext().actionErrorTimeout();
        getContext().setState(new CommandFinishedInOpen(getContext()));
    }

    /**
     * keepAliveTimeout: clear pending event clear pending cancel error 'connection lost' disconnect next
     * state 'Disconnected'
     */
    @Override
    public void keepAliveTimeout() throws Exception {
        // If any step throws, the remaining steps are skipped. The Throwable is logged and not
        // rethrown, and the state still ends as Disconnected.
        try {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorConnectionLost();
            getContext().actionDisconnect();
            getContext().setState(new Disconnected(getContext()));
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Exception", t);
            getContext().setState(new Disconnected(getContext()));
        }
    }

    /**
     * closeReader: error 'request in progress'
     */
    @Override
    public void closeReader() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * openReader: error 'request in progress'
     */
    @Override
    public void openReader() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * ejectCard: error 'request in progress'
     */
    @Override
    public void ejectCard() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * openMaintenanceWindow: error 'request in progress'
     */
    @Override
    public void openMaintenanceWindow() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * closeMaintenanceWindow: error 'request in progress'
     */
    @Override
    public void closeMaintenanceWindow() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * activateServiceMenu: error 'request in progress'
     */
    @Override
    public void activateServiceMenu() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * amtAdjustment: condition 'guide == Unattended'<br/>
     * amt adjustment<br/>
     * <br/>
     * condition 'guide == VAS'<br/>
     * amt adjustment<br/>
     * <br/>
     * condition 'else'<br/>
     * error 'disabled feature'
     */
    @Override
    public void amtAdjustment() throws Exception {
        // During a transaction an amount adjustment is accepted only with the Unattended or VAS
        // guide. The state does not change either way.
        if (getContext().conditionHasGuideUnattended() || getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionAmtAdjustment();
        } else {
            getContext().actionErrorDisabledFeature();
        }
    }

    /**
     * balanceInquiry: error "request in progress"
     * */
    @Override
    public void balanceInquiry() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * openDialogMode: error "request in progress"
     * */
    @Override
    public void openDialogMode() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * closeDialogMode: error "request in progress"
     * */
    @Override
    public void closeDialogMode() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * showSignatureCapture: error "request in progress"
     * */
    @Override
    public void showSignatureCapture() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * showDialog: error "request in progress"
     */
    @Override
    public void showDialog() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * sendCardCommand: error "request in progress"
     */
    @Override
    public void sendCardCommand() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * printOnTerminal: error "request in progress"
     */
    @Override
    public void printOnTerminal() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * loyaltyData: error "request in progress"
     */
    @Override
    public void loyaltyData() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * startCheckout: error "request in progress"
     */
    @Override
    public void startCheckout() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * finishCheckout: error "request in progress"
     */
    @Override
    public void finishCheckout() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * provideLoyaltyBasket: error "request in progress"
     */
    @Override
    public void provideLoyaltyBasket() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * provideVasResult: error "request in progress"
     */
    @Override
    public void provideVasResult() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * deviceMaintenance: error "request in progress"
     */
    @Override
    public void deviceMaintenance() throws Exception {
        getContext().actionErrorRequestInProgress();
    }
}
