/*
 * Names the kinds of duplicate-party search, each label looked up under FindDuplicatedPartiesType
 * plus its constant name.
 */
package si.quasara.blagajna.party.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum  FindDuplicatedPartiesType implements Localized {
    BY_VAT_NUMBER;

    @Override
    public String toLocalizedString() {
        return I18n.i18n("FindDuplicatedPartiesType." + name());
    }
}
