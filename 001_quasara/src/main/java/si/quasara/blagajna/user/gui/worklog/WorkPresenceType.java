package si.quasara.blagajna.user.gui.worklog;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

/**
 * Types of work time presence. E.g. night times.
 *
 */
public enum WorkPresenceType implements Localized {

    REGULAR,
    NIGHT,
    NIGHT_SHIFT,
    HOLIDAYS_AND_SUNDAYS,
    NEW_YEARS_EVE;

    @Override public String toLocalizedString() {
        // The i18n key is built from the constant name, so renaming a constant changes its key.
        return I18n.i18n("WorkPresenceType." + name());
    }
}
