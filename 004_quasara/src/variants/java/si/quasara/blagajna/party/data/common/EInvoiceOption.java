/*
 * Lists how a party receives invoices electronically, if at all, with display text keyed by
 * EInvoiceOption. followed by the name.
 */
package si.quasara.blagajna.party.data.common;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum EInvoiceOption implements Localized {
	
	NO_E_INVOICE,
	
	E_INVOICE_VIA_BANK,
	
	E_INVOICE_VIA_MAIL;

	
	@Override
	public String toLocalizedString() {
		return I18n.i18n("EInvoiceOption." + name());
	}
	
}
