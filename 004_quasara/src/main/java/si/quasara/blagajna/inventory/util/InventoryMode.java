/*
 * Lists the three inventory calculation modes; each one's display text comes from the I18n key
 * "InventoryMode." followed by its constant name.
 */
package si.quasara.blagajna.inventory.util;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum InventoryMode implements Localized {
    PER_SALES_INTERVAL, 
    PER_DOCUMENT,
    NOT_CALCULATED;

    @Override
    public String toLocalizedString() {
        return I18n.i18n( "InventoryMode." + name() );
    }	
}
