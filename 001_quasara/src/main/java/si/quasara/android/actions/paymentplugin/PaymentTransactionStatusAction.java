/*
 * Copies a transaction's recorded state into the string map sent back to the Android client,
 * reading it from the shared status holder on each call. The state and message keys are always
 * written. Plugin transaction data and the electronic slip are added only when present, so the
 * client must treat every other key as optional. Numbers and booleans are written as their
 * String.valueOf text, and timestamps as epoch milliseconds.
 */
package si.quasara.android.actions.paymentplugin;

import java.math.BigDecimal;
import java.util.Map;

import si.quasara.android.TransactionState;
import si.quasara.android.actions.AndroidServiceAction;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.ElectronicPaymentSlip;

/**
 * Puts the current status of a payment transaction into the response attributes.
 */
public class PaymentTransactionStatusAction extends AndroidServiceAction {

    private final Map<String, String> attributes;
    private InternalTransactionId internalTransactionId;

    public PaymentTransactionStatusAction(InternalTransactionId internalTransactionId, Map<String, String> attributes) {
        this.internalTransactionId = internalTransactionId;
        this.attributes = attributes;
    }

    @Override
    public void execute() {
        // Unknown or never-registered ids come back as Status.UNKNOWN, which yields state UNKNOWN
        // and an empty message and then stops below.
        Status status = PaymentStatusHolderImpl.getInstance().getStatus(internalTransactionId);
        final TransactionState transactionState = status.getTransactionState();
        attributes.put("transactionState", transactionState.name());
        attributes.put("message", status.getMessage());
        // For these two states only state and message are reported, even if data or a slip were
        // stored.
        if (transactionState == TransactionState.INITIALIZATIONERROR ||
                transactionState == TransactionState.UNKNOWN) {
            return;
        }
        PaymentTransactionData data = status.getData();
        // DUMMY data, which Status.UNKNOWN carries, is skipped like null so that no placeholder
        // values reach the client.
        if (data != null && data != PaymentTransactionData.DUMMY) {
            attributes.put("tokenValue", data.getTokenValue());
            attributes.put("transactionTimestamp", String.valueOf(data.getTransactionStartTimestamp().getTime()));
            attributes.put("grossTotal", String.valueOf(data.getAmount().getAmount()));
            attributes.put("timeoutSeconds", String.valueOf(data.getTimeoutSeconds()));
            attributes.put("cancellable", String.valueOf(data.isCancellable()));
            attributes.put("shouldPrintSlip", String.valueOf(data.isShouldPrintSlip()));
            attributes.put("shouldPrintToken", String.valueOf(data.isShouldPrintToken()));
            attributes.put("tipIncluded", String.valueOf(data.isTipIncluded()));
            // A missing tip amount or percentage is reported as 0 rather than the text null.
            attributes.put("tipAmount", String.valueOf(data.getTipAmount() != null ? data.getTipAmount().getAmount() : BigDecimal.ZERO));
            attributes.put("tipPercentage", String.valueOf(data.getTipPercentage() != null ? data.getTipPercentage() : BigDecimal.ZERO));
            attributes.put("receiptForTipMustBeIssued", String.valueOf(isReceiptForTipMustBeIssued()));
            attributes.put("transactionId", data.getTransactionId());
        }
        ElectronicPaymentSlip electronicPaymentSlip = status.getElectronicPaymentSlip();
        // Slip fields are written independently of the data block, so a slip is reported even when
        // data is null.
        if (electronicPaymentSlip != null) {
            attributes.put("transactionTypeName", electronicPaymentSlip.getTransactionTypeName());
            attributes.put("terminalId", electronicPaymentSlip.getTerminalId());
            attributes.put("mid", electronicPaymentSlip.getMid());
            attributes.put("cardCompanyName", electronicPaymentSlip.getCardCompanyName());
            attributes.put("maskedCardNumber", electronicPaymentSlip.getMaskedCardNumber());
            attributes.put("aid", electronicPaymentSlip.getAid());
            attributes.put("authorizationCode", electronicPaymentSlip.getAuthorizationCode());
            attributes.put("additionalData", electronicPaymentSlip.getAdditionalData());
            attributes.put("fullResponseCode", electronicPaymentSlip.getFullResponseCode());
            attributes.put("electronicPaymentSlipMessage", electronicPaymentSlip.getMessage());
            attributes.put("reference", electronicPaymentSlip.getReference());
            attributes.put("transactionAmount", String.valueOf(electronicPaymentSlip.getTransactionAmount()));
            attributes.put("signatureRequired", String.valueOf(electronicPaymentSlip.isSignatureRequired()));
            // The slip timestamp is sent as epoch milliseconds, the same form as
            // transactionTimestamp.
            attributes.put("electronicPaymentSlipTransactionTimestamp", String.valueOf(electronicPaymentSlip.getTransactionTimestamp().getTime()));
        }
    }

    /**
     * Reads global and organisation-unit settings at call time, so the flag reflects the current
     * configuration rather than the one in force when the payment started; both conditions must
     * hold.
     */
    private boolean isReceiptForTipMustBeIssued() {
        return GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.TIPS) &&
                OrganizationUnitSettings.getInstance().isIssueTipInvoiceForTipOnPosTerminal();
    }
}
