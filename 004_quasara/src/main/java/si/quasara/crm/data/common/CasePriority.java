/*
 * Case priorities from lowest to highest; each one is localized with the key
 * "CustomerServiceCasePriority." plus its name, e.g. "CustomerServiceCasePriority.HIGH".
 */
package si.quasara.crm.data.common;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum CasePriority implements Localized {
    LOW, MEDIUM, HIGH, BLOCKER;

    public String toLocalizedString() {
        return I18n.i18n("CustomerServiceCasePriority." + name());
    }
}
