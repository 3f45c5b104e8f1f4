/*
 * Localized choices of what follows issuing a document; the display text comes from the I18n key
 * ActionPerformedAfterIssuingDocument.<constant name>.
 */
package si.quasara.blagajna.common.workstation.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum ActionPerformedAfterIssuingDocument implements Localized {
    SHOW_ORDERS, CREATE_NEW_ORDER, LOGOUT;

    @Override
    public String toLocalizedString() {
        return I18n.i18n(ActionPerformedAfterIssuingDocument.class.getSimpleName() + "." + name());
    }
}
