/*
 * Builds a TalvaVio cloud API client, creating a new one on each call. In development mode the VAT
 * id and credentials come from configuration properties; otherwise the default party's VAT number
 * and the organization unit's service username and password are used.
 */
package si.quasara.blagajna.order.talvavio;

import si.quasara.talvavio.TalvaVioCloudServiceApiClient;
import si.quasara.talvavio.TalvaVioCloudServiceApiClientImpl;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;

public class TalvaVioCloudServiceProvider {

	public static TalvaVioCloudServiceApiClient getClient() {
		OrganizationUnitSettings organizationUnitSettings = OrganizationUnitSettings.getInstance();
		return Application.isDevelopmentMode()
				? new TalvaVioCloudServiceApiClientImpl(
						Configuration.getProperty("TalvaVioVatId"),
						Configuration.getProperty("TalvaVioUsername"),
						Configuration.getProperty("TalvaVioPassword")
				)
				: new TalvaVioCloudServiceApiClientImpl(
						Party.defaultParty().getVatNumber(),
						organizationUnitSettings.getTalvaVioServiceUsername(),
						organizationUnitSettings.getTalvaVioServicePassword()
				);
	}

}
