/*
 * Builds a fresh Bentral client on each call from the API host name and key in the organization
 * unit settings.
 */
package si.quasara.blagajna.externalservices.bentral;

import si.quasara.bentral.BentralClient;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;

public class BentralServiceProvider {

	public static BentralClient getClient() {
		OrganizationUnitSettings orgUnitSettings = OrganizationUnitSettings.getInstance();
		return new BentralClient(orgUnitSettings.getBentralApiHostname(), orgUnitSettings.getBentralApiKey());
	}
	
}
