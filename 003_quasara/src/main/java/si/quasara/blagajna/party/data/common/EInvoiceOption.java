/*
 * Lists how a customer receives invoices electronically, with NO_E_INVOICE as the default in
 * Customer. Each constant's display text comes from the I18n key "EInvoiceOption." plus its name.
 */
package si.quasara.blagajna.party.data.common;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum EInvoiceOption implements Localized
{
    NO_E_INVOICE,
    E_INVOICE_VIA_BANK,
    E_INVOICE_VIA_MAIL,
    E_INVOICE_VIA_BIZBOX,
    E_INVOICE_VIA_BIZBOX_WITH_ATTACHMENTS;

    public String toLocalizedString()
    {
        return I18n.i18n("EInvoiceOption." + name());
    }
}
