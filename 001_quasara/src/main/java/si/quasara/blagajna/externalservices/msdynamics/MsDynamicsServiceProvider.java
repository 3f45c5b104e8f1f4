/*
 * Builds a new SOAP statement service client on each call. The URI, username, password and bus
 * code are read from the organization unit settings singleton at call time, so changed settings
 * apply to the next call.
 */
package si.quasara.blagajna.externalservices.msdynamics;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.harveynorman.MSDynamicsStatementServiceApi;
import si.quasara.harveynorman.MSDynamicsStatementSoapService;

public class MsDynamicsServiceProvider {

	public static MSDynamicsStatementServiceApi getClient() {
		OrganizationUnitSettings orgUnitSettings = OrganizationUnitSettings.getInstance();

		return new MSDynamicsStatementSoapService(orgUnitSettings.getMSDynamicsUri(),
				orgUnitSettings.getMSDynamicsUsername(), orgUnitSettings.getMSDynamicsPassword(),
				orgUnitSettings.getMSDynamicsBusCode());
	}
}
