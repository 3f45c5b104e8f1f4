/*
 * Localized upgrade permissions, from a full upgrade to none, resolved through the key
 * VersionUpgradeOption.<constant name>.
 */
package si.quasara.blagajna.common.workstation.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum VersionUpgradeOption implements Localized {
    FULL_UPGRADE, UPGRADE_WITHOUT_UPGRADING_DATABASE, NOT_ALLOWED;

    @Override
    public String toLocalizedString() {
        return I18n.i18n(VersionUpgradeOption.class.getSimpleName() + "." + name());
    }
}
