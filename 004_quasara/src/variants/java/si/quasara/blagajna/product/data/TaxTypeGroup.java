/*
 * Lists the groups a tax type belongs to. TaxType tests VAT and CONSUMPTION directly, and labels
 * use the key "TaxTypeGroup." plus the name.
 */
package si.quasara.blagajna.product.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum TaxTypeGroup implements Localized {

    VAT, CONSUMPTION, OTHER, COMPOSED;

    @Override
    public String toLocalizedString() {
        return I18n.i18n("TaxTypeGroup." + name());
    }
}
