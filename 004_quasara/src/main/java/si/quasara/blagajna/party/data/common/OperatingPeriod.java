/*
 * Enumerates when in the year a party operates, with display text keyed by OperatingPeriod.
 * followed by the name.
 */
package si.quasara.blagajna.party.data.common;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum OperatingPeriod implements Localized {

	WHOLE_YEAR,
	
	ONLY_IN_SUMMER,
	
	ONLY_IN_WINTER;

	@Override
	public String toLocalizedString() {
		return I18n.i18n("OperatingPeriod." + name());
	}
	
	
}
