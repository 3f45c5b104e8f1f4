/*
 * A voucher invoice made of the issuer, its refunds and its bill number. BonApiImpl converts it
 * with DocumentConverter for both validation and deposit.
 */
package si.quasara.edavki.bon.data;

import java.util.List;

import javax.validation.constraints.NotNull;

/**
 * EDavki tourist voucher invoice.
 * Accompanied by a {@link Refund} list.
 */
public class Document extends AbstractDocument {


    private List<Refund> refunds;
    private BillNumber billNumber;

    public Document(
            @NotNull ReceiptIssuerData receiptIssuerData,
            @NotNull List<Refund> refunds,
            @NotNull BillNumber billNumber) {
        super(receiptIssuerData);
        // The caller's list reference is stored as it is, so later changes to that list show up in
        // this document.
        this.refunds = refunds;
        this.billNumber = billNumber;
    }

    public List<Refund> getRefunds() {
        return refunds;
    }

    public BillNumber getBillNumber() {
        return billNumber;
    }
}
