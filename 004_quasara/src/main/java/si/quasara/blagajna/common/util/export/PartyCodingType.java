/*
 * Ways a party can be coded in an export, each shown through the i18n key "PartyCodingType." plus
 * its constant name.
 */
package si.quasara.blagajna.common.util.export;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum PartyCodingType implements Localized {
    INTERNAL_ID, PARTY_CODE, VAT_NUMBER, VAT_NUMBER_WITHOUT_COUNTRY_CODE;

    @Override
    public String toLocalizedString() {
        return I18n.i18n("PartyCodingType." + name());
    }
}
