/*
 * Two-valued VAT liability flag whose display text is looked up under the key "VatLiableType."
 * plus the constant name, e.g. "VatLiableType.YES".
 */
package si.quasara.blagajna.party.data.organization;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum VatLiableType implements Localized {

	YES, 
	NO;
	
	@Override
	public String toLocalizedString() {
		return I18n.i18n("VatLiableType." + name());
	}
	
}
