/*
 * Close-order button kinds whose text comes from the key CloseOrderButton.<constant name>, apart
 * from one special case below.
 */
package si.quasara.blagajna.common.workstation.data;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum CloseOrderButton implements Localized {
    RECEIPT, RECEIPT_OTHER, ORIGINAL_INVOICE, INTERNAL_CONSUMPTION, WRITE_OFF, REPRESENTATION, CONSUMPTION, DISPATCH_DOCUMENT;

    @Override
    public String toLocalizedString() {
        // Applies only to REPRESENTATION, and only when the Mediator singleton's check returns
        // true; that case uses its own key and a literal second argument.
        if (this.equals(REPRESENTATION) && Mediator.getInstance().isFerlinc()) {
            return I18n.i18n("CloseOrderButton.FERLNC_REPRESENTATION", "Interna prenosnica");
        }
        return I18n.i18n(CloseOrderButton.class.getSimpleName() + "." + name());
    }
}
