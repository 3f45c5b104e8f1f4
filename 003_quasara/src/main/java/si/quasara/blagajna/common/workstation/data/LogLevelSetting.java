/*
 * Selectable log levels; the localized text is the constant name itself, with no translation
 * lookup.
 */
package si.quasara.blagajna.common.workstation.data;

import si.quasara.common.i18n.Localized;

public enum LogLevelSetting
implements Localized {

    ERROR(),
    WARN(),
    INFO(),
    DEBUG(),
    TRACE(),
    ALL(),
    OFF(),
    FATAL();

    @Override
    public String toLocalizedString() {
        return name();
    }
}
