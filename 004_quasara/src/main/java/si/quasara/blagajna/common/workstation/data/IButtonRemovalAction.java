/*
 * Localized actions for the removal case, resolved through the key IButtonRemovalAction.<constant
 * name>; renaming a constant changes its key.
 */
package si.quasara.blagajna.common.workstation.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum IButtonRemovalAction implements Localized {
    NOTHING, LOGOUT, LOCK_SCREEN;

    @Override
    public String toLocalizedString() {
        return I18n.i18n(IButtonRemovalAction.class.getSimpleName() + "." + name());
    }
}
