/*
 * Localized choices of which customer role is entered at the point of sale, resolved through the
 * key CustomerEntryInPosOption.<constant name>.
 */
package si.quasara.blagajna.common.workstation.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum CustomerEntryInPosOption implements Localized {
    PURCHASER, DELIVERY_RECEIVER, BOTH;

    @Override
    public String toLocalizedString() {
        return I18n.i18n(CustomerEntryInPosOption.class.getSimpleName() + "." + name());
    }
}
