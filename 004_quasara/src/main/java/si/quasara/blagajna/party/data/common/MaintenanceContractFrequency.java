/*
 * Lists how often a maintenance contract is paid; display text comes from the key
 * MaintenanceContractFrequency. followed by the constant's name.
 */
package si.quasara.blagajna.party.data.common;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum MaintenanceContractFrequency implements Localized {

	YEARLY,
	
	MONTHLY,
	
	GRATIS,
	
	MONTHLY_OTHER_COMPANY,
	
	MONTHLY_COMPANY_WITH_MANY_ORG_UNITS,

	YEARLY_OTHER_COMPANY,

	YEARLY_COMPANY_WITH_MANY_ORG_UNITS,
	
	;

	@Override
	public String toLocalizedString() {
		return I18n.i18n("MaintenanceContractFrequency." + name());
	}
}
