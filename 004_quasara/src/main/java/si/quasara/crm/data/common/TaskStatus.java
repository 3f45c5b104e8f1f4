/*
 * Names the three task states; each one turns itself into display text through the I18n key
 * "TaskStatus." followed by its constant name, such as "TaskStatus.OPEN".
 */
package si.quasara.crm.data.common;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum TaskStatus implements Localized {

    PENDING,
    OPEN,
    CLOSED;

    public String toLocalizedString() {
        return I18n.i18n("TaskStatus." + name());
    }
}
