/*
 * Fixed list of POS terminal providers; each constant supplies its own localized label.
 */
package si.quasara.blagajna.party.data.common;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum PosTerminalProvider implements Localized
{
	ADVANTOPAY, OTHER, GORENJSKA_BANKA, INTESA_SAN_PAOLO, MY_POS, UNKNOWN, DOESNT_HAVE_POS, NKBM, NLB, SIX, SKB, TAPEON, SUMUP, UNICREDIT,
	SBERBANK, ELLYPOS;

	@Override
	public String toLocalizedString()
	{
		// Builds the key from the constant name, e.g. "PosTerminalProvider.SUMUP".
		return I18n.i18n("PosTerminalProvider." + this.name());
	}
	
	
	
}
