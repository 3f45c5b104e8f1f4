/*
 * Integration modes for a payment terminal, with LOCAL as the default in
 * PaymentTerminalAdditionalData; display text is looked up under "PaymentTerminalIntegrationType."
 * plus the constant name.
 */
package si.quasara.blagajna.common.workstation.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum PaymentTerminalIntegrationType
implements Localized {

    LOCAL,
    CLOUD;

    @Override
    public String toLocalizedString() {
        return I18n.i18n("PaymentTerminalIntegrationType." + name());
    }
}
