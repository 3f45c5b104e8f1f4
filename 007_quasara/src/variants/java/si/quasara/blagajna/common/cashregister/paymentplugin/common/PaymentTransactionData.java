/*
 * Holds what a payment provider reports when a transaction starts: ids, token, amount, an optional
 * terminal, the timeout, and flags for cancelling and printing. Values are fixed at construction
 * and only read afterwards. The start timestamp is taken from the clock in the constructor rather
 * than passed in.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common;

import java.util.Date;

import si.quasara.blagajna.common.data.Money;
import si.quasara.common.util.StringUtils;

/**
 * Data object with common payment providers transaction data
 */
public class PaymentTransactionData {

    /**
     * Placeholder with no ids, no amount, a zero timeout and every flag false; it also has no
     * terminal id.
     */
    public static final PaymentTransactionData DUMMY = new PaymentTransactionData(null, null, null, false, 0, false, false);

    private String transactionId;
    private String tokenValue;
    private Date transactionStartTimestamp;
    private int timeoutSeconds;
    private Money amount;
    private String terminalId;

    /**
     * These false initialisers are always overwritten, because both constructors end up assigning
     * every field.
     */
    private boolean cancellable = false;
    private boolean shouldPrintSlip = false;
    private boolean shouldPrintToken;
    
    public PaymentTransactionData(String transactionId, String tokenValue, Money amount, boolean cancellable, int timeoutSeconds, boolean shouldPrintSlip, boolean shouldPrintToken) {
        // Stores no terminal id, so isTerminalSet() reports on a null terminal.
        this(transactionId, tokenValue, amount, null, cancellable, timeoutSeconds, shouldPrintSlip, shouldPrintToken);
    }
    
    public PaymentTransactionData(String transactionId, String tokenValue, Money amount, String terminalId, boolean cancellable, int timeoutSeconds, boolean shouldPrintSlip, boolean shouldPrintToken) {
        this.transactionId = transactionId;
        this.tokenValue = tokenValue;
        this.amount = amount;
        this.terminalId = terminalId;
        this.cancellable = cancellable;
        this.timeoutSeconds = timeoutSeconds;
        this.shouldPrintSlip = shouldPrintSlip;
        this.shouldPrintToken = shouldPrintToken;
        // Stamped here, so it records when this object was built.
        this.transactionStartTimestamp = new Date();
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getTokenValue() {
        return tokenValue;
    }

    public Money getAmount() {
        return amount;
    }

    public Date getTransactionStartTimestamp() {
        return transactionStartTimestamp;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public boolean isTerminalSet() {
        // Delegates to StringUtils.isEmptyOrNull on the terminal id, which the shorter constructor
        // leaves null.
        return !StringUtils.isEmptyOrNull(terminalId);
    }

    public boolean isCancellable() {
        return cancellable;
    }
    
    public boolean isShouldPrintSlip() {
        return shouldPrintSlip;
    }
    
    public boolean isShouldPrintToken() {
        return shouldPrintToken;
    }
    
}
