/*
 * Reacts to payment-terminal events for a transaction tied to a card event rather than an invoice
 * payment. It keeps that CardEvent's stored state in step with each outcome and forwards the
 * outcome to the UI handler. Each database write runs in its own TransactionSafeOperation on the
 * superclass's session and finishes before the UI is told. Failures, cancellations and
 * unsuccessful results detach the event from its card. Success stores the slip, the provider's id
 * and the plugin's payment method on it. An unknown status gives it the plugin's status-unknown
 * method and keeps it. Both void callbacks throw.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.card.data.Card;
import si.quasara.blagajna.card.data.CardEvent;
import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;
import si.quasara.blagajna.order.data.ElectronicPaymentSlip;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.common.hibernate.TransactionSafeOperation;

public class PaymentPluginCardEventTaskCallback extends AbstractPaymentPluginTaskCallback {

    private static final Logger LOG = Logger.getLogger(PaymentPluginCardEventTaskCallback.class);

    private TransitionalPaymentPlugin plugin;
    private PaymentPluginTaskCallbackImpl.UiHandler uiHandler;
    private CardEvent cardEvent;
    private Card card;

    public PaymentPluginCardEventTaskCallback(TransitionalPaymentPlugin plugin, Session session, PaymentPluginTaskCallbackImpl.UiHandler uiHandler, CardEvent cardEvent, Card card) {
        super(session);
        this.plugin = plugin;
        this.uiHandler = uiHandler;
        this.cardEvent = cardEvent;
        this.card = card;
    }

    @Override
    public void onTransactionVoidStarted(PaymentTransactionData data, Payment payment) {
        throw new RuntimeException("Not implemented.");
    }

    @Override
    public void onTransactionStarted(final PaymentTransactionData transactionData, Payment payment) {
        new TransactionSafeOperation<Void>(){
            @Override
            protected Void performOperation(Session session) {
                // The terminal's transaction id is saved on the event before the UI hears of the
                // start; onSuccess later overwrites it with the provider's payment id.
                cardEvent.setPaymentTransactionId(transactionData.getTransactionId());
                cardEvent.save(session);

                return null;
            }
        }.execute(session);

        uiHandler.onTransactionStarted(transactionData);
    }

    @Override
    public void onTransactionStartFailure(Throwable e) {
        onFailure(e.getMessage());
    }

    @Override
    public void onTransactionStatusUnknown(final String message) {
        new TransactionSafeOperation<Void>(){
            @Override
            protected Void performOperation(Session session) {
                // The event is kept rather than deleted, because the payment's real outcome is not
                // known.
                cardEvent.setPaymentMethod(plugin.getStatusUnknownPaymentMethod(session));
                cardEvent.save(session);

                return null;
            }
        }.execute(session);

        uiHandler.onFailure(message);
    }

    /**
     * A timeout leaves the event untouched, unlike the failure paths, and only informs the UI.
     */
    @Override
    public void onTerminalTimeout(String message) {
        uiHandler.onFailure(message);
    }

    /**
     * Busy and offline both go through onCanceled, so the event is removed from the card as well.
     */
    @Override
    public void onTerminalBusy() {
        onCanceled("Terminal je trenutno zaseden z izvajanjem druge transakcije.");
    }

    @Override
    public void onTerminalOffline() {
        onCanceled("Terminal ni mogel dostopati do strežnika.\nPreverite internetno povezavo in poskusite ponovno.");
    }

    @Override
    public void onPending(String message) {
        uiHandler.onPendingMessage(message);
    }

    @Override
    public void onCanceled(String message) {
        deleteEvent();
        uiHandler.onCanceled(message);
    }

    /**
     * Removes the event from the card's collection and saves the card, inside its own transaction.
     */
    private void deleteEvent() {
        new TransactionSafeOperation<Void>(){
            @Override
            protected Void performOperation(Session session) {
                card.getEvents().remove(cardEvent);
                card.save(session);

                return null;
            }
        }.execute(session);
    }

    private void changeToPluginPaymentMethod(final String providersPaymentId, final ElectronicPaymentSlip slip) {
        new TransactionSafeOperation<Void>(){
            @Override
            protected Void performOperation(Session session) {
                cardEvent.setSlip(slip);
                cardEvent.setPaymentTransactionId(providersPaymentId);

                cardEvent.setPaymentMethod(plugin.getPaymentMethod(session));
                cardEvent.save(session);

                return null;
            }
        }.execute(session);
    }

    /**
     * An unsuccessful result is treated as a cancellation: the slip is not stored, and the UI gets
     * onCanceled rather than onFailure.
     */
    @Override
    public void onUnsuccess(String message, ElectronicPaymentSlip paymentSlip) {
        deleteEvent();
        uiHandler.onCanceled(message);
    }

    @Override
    public void onSuccess(String message, String providersPaymentId, ElectronicPaymentSlip slip) {
        changeToPluginPaymentMethod(providersPaymentId, slip);
        // The UI closes after the plugin's configured delay.
        uiHandler.onSuccess(message, plugin.getAutoCloseDelayMilliseconds());
    }

    @Override
    public void onVoided(String message, String providersPaymentId, ElectronicPaymentSlip slip) {
        throw new RuntimeException("Not implemented!");
    }

    /**
     * This is the path for start failures, exceptions, cancellation exceptions and service-side
     * failures; each one drops the event before the UI shows the error.
     */
    private void onFailure(String message) {
        deleteEvent();
        uiHandler.onFailure(message);
    }

    @Override
    public void onException(String message) {
        onFailure(message);
    }

    @Override
    public void onCancellationException(String message) {
        onFailure(message);
    }

    @Override
    public void updateDialogMessage(String message) {
        uiHandler.onPendingMessage(message);
    }

    @Override
    public void onTransactionFailedOnService(String message) {
        onFailure(message);
    }
}
