/*
 * Localized workstation kinds, resolved through the key WorkstationType.<constant name>; renaming
 * a constant changes its key.
 */
package si.quasara.blagajna.common.workstation.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum WorkstationType implements Localized {
    PC, KIOSK, ORDERMAN, ANDROID, OFFICE;

    @Override
    public String toLocalizedString() {
        return I18n.i18n(WorkstationType.class.getSimpleName() + "." + name());
    }
}
