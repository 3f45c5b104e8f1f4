/*
 * Localized ways a cash drawer can be attached, resolved through the key
 * CashDrawerConnection.<constant name>.
 */
package si.quasara.blagajna.common.workstation.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum CashDrawerConnection implements Localized {
    CONNECTED_TO_COMPUTER, CONNECTED_TO_PRINTER, NOT_CONNECTED;

    @Override
    public String toLocalizedString() {
        return I18n.i18n(CashDrawerConnection.class.getSimpleName() + "." + name());
    }
}
