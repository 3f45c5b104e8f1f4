/*
 * Lists the kinds of purchase item, each with display text looked up by a key built from its name.
 */
package si.quasara.blagajna.order.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

/**
 * Type of purchase item
 */
public enum PurchaseItemType implements Localized {

    GOODS_AND_SERVICES,
    REAL_ESTATE,
    FIXED_ASSET
    ;

    @Override
    public String toLocalizedString() {
        return I18n.i18n("PurchaseItemType." + name());
    }

    /**
     * Treats a missing type as goods and services, so callers never get null back.
     */
    public static PurchaseItemType nullSafe(PurchaseItemType purchaseItemType) {
        return purchaseItemType == null ? GOODS_AND_SERVICES : purchaseItemType;
    }

}
