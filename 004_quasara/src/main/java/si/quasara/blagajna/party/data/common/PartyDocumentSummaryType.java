/*
 * Names the kinds of statement line. Because toString returns localized text, use toOriginalString
 * when the plain constant name is needed, for example for valueOf.
 */
package si.quasara.blagajna.party.data.common;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum PartyDocumentSummaryType implements Localized {
	
	INVOICE,
	
	PAYMENT,
	
	RECEIVED_INVOICE;

	@Override
	public String toLocalizedString() {
		return I18n.i18n("PartyDocumentSummary.DocumentType." + name());
	}
	
	@Override
	public String toString() {
		return toLocalizedString();
	}

	public String toOriginalString() {
		return super.toString();
	}
	
}
