/*
 * Lists the states of a repair item, each localized through the key "RepairItemStatus." plus its
 * constant name, such as "RepairItemStatus.DESTROYED".
 */
package si.quasara.crm.data.support;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum RepairItemStatus implements Localized {

    RECEIVED,
    SENT_TO_MANUFACTURER,
    RETURNED_TO_CUSTOMER,
    DESTROYED;

    public String toLocalizedString() {
        return I18n.i18n("RepairItemStatus." + name());
    }
}
