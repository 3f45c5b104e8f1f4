/*
 * Localized choices for the timestamp given to stock updates, resolved through the key
 * StockUpdateTimestampOption.<constant name>.
 */
package si.quasara.blagajna.common.workstation.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum StockUpdateTimestampOption implements Localized {
    BEFORE_MIDNIGHT, ON_SALES_INTERVAL_TO_DATE;

    @Override
    public String toLocalizedString() {
        return I18n.i18n(StockUpdateTimestampOption.class.getSimpleName() + "." + name());
    }
}
