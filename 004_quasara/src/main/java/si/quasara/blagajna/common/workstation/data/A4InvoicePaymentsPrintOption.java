/*
 * Three localized choices for printing payments on A4 invoices; each gets its text from the I18n
 * key A4InvoicePaymentsPrintOption.<constant name>.
 */
package si.quasara.blagajna.common.workstation.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum A4InvoicePaymentsPrintOption implements Localized {
    NEVER, ALWAYS, ASK;

    @Override
    public String toLocalizedString() {
        return I18n.i18n(A4InvoicePaymentsPrintOption.class.getSimpleName() + "." + name());
    }
}
