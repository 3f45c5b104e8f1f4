/*
 * Decides whether an external accommodation reservation system is in use, from the Bentral setting
 * of the organization unit, and hands out the Bentral implementation.
 */
package si.quasara.blagajna.externalservices;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.externalservices.bentral.BentralReservationSystem;

public class ExternalAccommodationReservationSystemFactory {

	public static boolean isExternalAccommodationReservationSystemEnabled() {
		return OrganizationUnitSettings.getInstance().isBentralServiceInUse();
	}
	
	public static ExternalAccommodationReservationSystem getReservationSystem() {
		// The assert is checked only when assertions are enabled; otherwise the Bentral instance
		// is returned even if the setting is off.
		assert isExternalAccommodationReservationSystemEnabled();
		return BentralReservationSystem.getInstance();
	}

}
