/*
 * Lists the kinds of sale and stock documents and answers per-kind questions: display text from
 * I18n keys, whether numbering applies, whether purchase products may appear, and whether
 * inventory is touched. One static flag, set through setAllowSellingProductTypes, is shared by
 * every constant and changes what mayContainPurchaseProducts returns for two of them. A nested
 * enum does the same localization for invoice versus credit note.
 */
package si.quasara.blagajna.sale;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum DocumentType implements Localized {

    SALES_ORDER,
    WORK_ORDER,
    INVOICE,
    DISPATCH_DOCUMENT, // dobavnica
    INTERNAL_CONSUMPTION, // interna poraba
    CONSUMPTION, // poraba
    REPRESENTATION, // reprezentanca
    WRITE_OFF,
    ADVANCE_PAYMENT,
    QUOTATION,
    INTERNAL_ORDER,
    PURCHASE_ORDER,
    RECEIPT_DOCUMENT,
    RECEIVED_INVOICE,
    CONSIGNMENT,
    REVERSE,
    REVERSE_RETURN,
    LEASE,
    LEASE_RETURN,
    BOOKKEEPING_DOCUMENT,
    INVENTORY_TRANSFER,
    DUNNING_LETTER,
    ADMISSION_OF_DEBT;

    /**
     * Static, so one value serves every constant; it starts false until
     * setAllowSellingProductTypes changes it.
     */
    private static boolean sellingProductTypesEnabled = false;

    @Override
    public String toLocalizedString() {
        return toLocalizedString(false);
    }

    /**
     * The REPRESENTATION special case applies only when the Mediator singleton's check returns
     * true, and it carries its own fallback text.
     */
    public String toLocalizedString(boolean plural) {
        if (equals(REPRESENTATION) && Mediator.getInstance().isFerlinc()) {
            if (plural)
                return I18n.i18n("Receipt.FerlincRepresentation.plural", "Interne prenosnice");
            else
                return I18n.i18n("Receipt.FerlincRepresentation", "Interna prenosnica");
        }
        // Builds the key from the constant name, for example INVOICE with plural true looks up
        // "DocumentType.INVOICE.plural".
        return I18n.i18n("DocumentType." + name() + (plural ? ".plural" : ""));
    }

    public String toShortLocalizedString() {
        if (equals(REPRESENTATION) && Mediator.getInstance().isFerlinc())
            return I18n.i18n("Receipt.FerlincRepresentation.short", "IPR");
        // For example WORK_ORDER looks up "DocumentTypeShortName.WORK_ORDER".
        return I18n.i18n("DocumentTypeShortName." + name());
    }

    /**
     * Twelve of the twenty-three kinds return true; the other eleven, and any constant added
     * later, fall to the default and get false.
     */
    public boolean canHaveDocumentNumbering() {
        switch (this) {
            case ADVANCE_PAYMENT:
            case CONSIGNMENT:
            case DISPATCH_DOCUMENT:
            case INVOICE:
            case PURCHASE_ORDER:
            case QUOTATION:
            case RECEIPT_DOCUMENT:
            case RECEIVED_INVOICE:
            case SALES_ORDER:
            case BOOKKEEPING_DOCUMENT:
            case INVENTORY_TRANSFER:
            case WORK_ORDER:
                return true;
            default:
                return false;
        }
    }

    /**
     * WRITE_OFF and both consumption kinds always qualify; INVOICE and DISPATCH_DOCUMENT qualify
     * only while the static flag is true.
     */
    public boolean mayContainPurchaseProducts() {
        return this == WRITE_OFF || this == CONSUMPTION || this == INTERNAL_CONSUMPTION
                || (sellingProductTypesEnabled
                && (this == INVOICE || this == DISPATCH_DOCUMENT));
    }

    public static boolean isSellingProductTypesEnabled() {
        return sellingProductTypesEnabled;
    }

    public static void setAllowSellingProductTypes(boolean allowSellingProductTypes) {
        DocumentType.sellingProductTypesEnabled = allowSellingProductTypes;
    }

    /**
     * Only dispatch and receipt documents report true; every other kind returns false.
     */
    public boolean affectsInventory() {
        return equals(DISPATCH_DOCUMENT) || equals(RECEIPT_DOCUMENT);
    }

    /**
     * Distinguishes invoices from credit notes; for example CREDIT_NOTE with plural false resolves
     * "DocumentType.InvoiceType.CREDIT_NOTE".
     */
    public static enum InvoiceType implements Localized {

        INVOICE,
        CREDIT_NOTE;

        @Override
        public String toLocalizedString() {
            return toLocalizedString(false);
        }

        public String toLocalizedString(boolean plural) {
            return I18n.i18n("DocumentType.InvoiceType." + name() + (plural ? ".plural" : ""));
        }
    }
}
