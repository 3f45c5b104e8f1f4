/*
 * Request to void an earlier deposit, made of the issuer and the EdpDocument it identifies.
 * BonApiImpl converts it for depositVoidDocument.
 */
package si.quasara.edavki.bon.data;

import javax.validation.constraints.NotNull;

/**
 * EDavki tourist voucher void invoice.
 *
 */
public class VoidDocument extends AbstractDocument {

    private EdpDocument edpDocument;

    public VoidDocument(@NotNull ReceiptIssuerData receiptIssuerData, @NotNull EdpDocument edpDocument) {
        super(receiptIssuerData);
        this.edpDocument = edpDocument;
    }

    public EdpDocument getEdpDocument() {
        return edpDocument;
    }
}
