/*
 * Builds a new OpalClient on every call from the Opal ERP hostname, username and password held in
 * the organization unit settings instance.
 */
package si.quasara.blagajna.externalservices.opal;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.opal.OpalClient;

public class OpalServiceProvider {

	public static OpalClient getClient() {
		OrganizationUnitSettings orgUnitSettings = OrganizationUnitSettings.getInstance();
		return new OpalClient(
				orgUnitSettings.getOpalERPServiceHostname(),
				orgUnitSettings.getOpalERPServiceUsername(),
				orgUnitSettings.getOpalERPServicePassword());
	}
}
