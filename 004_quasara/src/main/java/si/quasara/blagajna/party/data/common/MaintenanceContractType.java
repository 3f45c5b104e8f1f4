/*
 * Enumerates the kinds of maintenance contract; each constant's display text is looked up under
 * MaintenanceContractType. followed by its name.
 */
package si.quasara.blagajna.party.data.common;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum MaintenanceContractType implements Localized {
	
	/**
	 * MaintenanceContract stores these by name, so renaming or removing a constant breaks saved
	 * contracts, while reordering or adding constants does not.
	 */
	ADVANTIK,
	ADVANTIK_IN_VNOS_ARTIKLOV,
	QUASARA_BLAGAJNA,
	MICROCOCKTAIL_MESECNA,
	MICROCOCKTAIL_LETNA,
	GASTRODAT,
	GASTRODAT_AND_ADVANTIK,
	GASTRODAT_AND_MICROCOCKTAIL,
	GASTRODAT_AND_MICROCOCKTAIL_MESECNA,
	MCBLAG_MESECNA,
	MCBLAG_LETNA,
	MICROCOCKTAIL_KAVNIK_MESECNA,
	MICROCOCKTAIL_KAVNIK_LETNA,
	KAVNIK_MICROCOCKTAIL_MESECNA,
	KAVNIK_MICROCOCKTAIL_LETNA,
	MICROCOCKTAIL_DONIK_MESECNA,
	MICROCOCKTAIL_DONIK_LETNA,
	FIDELITY,
	FIDELITY_AND_MICROCOCKTAIL,
	FIDELITY_AND_ADVANTIK,
	HOTELINCO,
	HOTELINCO_AND_MICROCOCKTAIL,
	HOTELINCO_AND_ADVANTIK,
	RACUNOVODSTVO,
	MICROCOCKTAIL_GASTRODAT_DONIK_MESECNA,
	NAJEM_PROGRAMA,
	NAJEM_PROGRAMA_IN_OPREME,
	DRUGO,
	;
	
	@Override
	public String toLocalizedString() {
		return I18n.i18n("MaintenanceContractType." + name());
	}
	
}
