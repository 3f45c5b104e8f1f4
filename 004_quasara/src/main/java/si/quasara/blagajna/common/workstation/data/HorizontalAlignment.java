/*
 * Localized alignment choices, including TOP_BORDER alongside the three horizontal ones, resolved
 * through the key HorizontalAlignment.<constant name>.
 */
package si.quasara.blagajna.common.workstation.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum HorizontalAlignment implements Localized {
    LEFT, CENTER, RIGHT, TOP_BORDER;

    @Override
    public String toLocalizedString() {
        return I18n.i18n(HorizontalAlignment.class.getSimpleName() + "." + name());
    }
}
