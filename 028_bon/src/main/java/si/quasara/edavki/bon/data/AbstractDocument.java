/*
 * Shared base of Document and VoidDocument that holds the receipt issuer, which is set once in the
 * constructor and has no setter.
 */
package si.quasara.edavki.bon.data;

import javax.validation.constraints.NotNull;

public abstract class AbstractDocument {

    private ReceiptIssuerData receiptIssuerData;

    public AbstractDocument(@NotNull ReceiptIssuerData receiptIssuerData) {
        this.receiptIssuerData = receiptIssuerData;
    }

    public ReceiptIssuerData getReceiptIssuerData() {
        return receiptIssuerData;
    }
}
