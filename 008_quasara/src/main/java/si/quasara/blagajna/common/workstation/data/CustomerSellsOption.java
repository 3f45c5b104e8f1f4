/*
 * Enumerates whether a customer sells services, products or both, with display text looked up
 * under keys such as CustomerSellsOption.BOTH.
 */
package si.quasara.blagajna.common.workstation.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum CustomerSellsOption implements Localized {

    SERVICE, PRODUCT, BOTH;

    @Override
    public String toLocalizedString() {
        
        return I18n.i18n("CustomerSellsOption." + name());
    }
}
