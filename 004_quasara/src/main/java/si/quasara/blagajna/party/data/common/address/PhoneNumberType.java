/*
 * Kinds of phone number; each label comes from the i18n key "PhoneNumberType." followed by the
 * constant's name.
 */
package si.quasara.blagajna.party.data.common.address;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum PhoneNumberType implements Localized {
    PHONE, HOME, WORK, MOBILE, FAX, HOME_FAX, WORK_FAX, OTHER;

    @Override
    public String toLocalizedString() {
        return I18n.i18n("PhoneNumberType." + name());
    }
}
