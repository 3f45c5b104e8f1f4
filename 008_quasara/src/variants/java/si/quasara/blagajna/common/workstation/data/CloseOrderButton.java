package si.quasara.blagajna.common.workstation.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

/**
 * This enum lists available buttons to select the document type when closing an order.
 */
public enum CloseOrderButton implements Localized {

    RECEIPT, RECEIPT_OTHER, ORIGINAL_INVOICE, INTERNAL_CONSUMPTION, WRITE_OFF, REPRESENTATION, CONSUMPTION, DISPATCH_DOCUMENT;

    @Override
    public String toLocalizedString() {
        // The message key is "CloseOrderButton." plus the constant name, so renaming a constant
        // needs a matching I18n entry.
        return I18n.i18n("CloseOrderButton." + name());
    }
}
