/*
 * Localized VAT payer periods of one or three months, resolved through the key
 * VatPayerType.<constant name>.
 */
package si.quasara.blagajna.common.workstation.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum VatPayerType implements Localized {
    ONE_MONTH, THREE_MONTH;

    @Override
    public String toLocalizedString() {
        return I18n.i18n(VatPayerType.class.getSimpleName() + "." + name());
    }
}
