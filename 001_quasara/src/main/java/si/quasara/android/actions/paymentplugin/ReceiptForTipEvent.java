package si.quasara.android.actions.paymentplugin;

/**
 * A receipt for tip has been issued for the payment transaction with this id.
 */
public class ReceiptForTipEvent {

    private final String transactionId;
    private final Long invoiceId;

    public ReceiptForTipEvent(String transactionId, Long invoiceId) {
        this.transactionId = transactionId;
        this.invoiceId = invoiceId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public Long getInvoiceId() {
        return invoiceId;
    }
}
