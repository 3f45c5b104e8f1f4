/*
 * Lists the product ownership filter choices. Each label is looked up as
 * "ProductOwnershipFilterType." plus the constant name, such as
 * ProductOwnershipFilterType.ONLY_OWN.
 */
package si.quasara.blagajna.product.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum ProductOwnershipFilterType implements Localized {

    ALL, ONLY_OWN, ONLY_FROM_CONSIGNER;

    @Override
    public String toLocalizedString() {
        return I18n.i18n("ProductOwnershipFilterType." + this.name());
    }
}
