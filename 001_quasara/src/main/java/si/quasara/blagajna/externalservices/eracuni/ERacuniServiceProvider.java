/*
 * Builds a new e-invoicing client on each call, using the username, password and token read from
 * the organization unit settings singleton.
 */
package si.quasara.blagajna.externalservices.eracuni;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.eracuni.ERacuniClient;

public class ERacuniServiceProvider {

	public static ERacuniClient getClient() {
		OrganizationUnitSettings orgUnitSettings = OrganizationUnitSettings.getInstance();

		return new ERacuniClient(orgUnitSettings.getERacuniUsername(), orgUnitSettings.getERacuniPassword(),
				orgUnitSettings.getERacuniToken());
	}
}
