/*
 * Chooses ERP integrations from the organization unit settings. Party export and product import
 * are both gated on the Opal ERP setting. The party exporter falls back to a no-op exporter, so
 * callers can always get one. The product importer has no fallback.
 */
package si.quasara.blagajna.externalservices;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.externalservices.opal.OpalPartyExporter;
import si.quasara.blagajna.externalservices.opal.OpalProductImporter;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.util.StringUtils;

public class ExternalERPServiceFactory {

	/**
	 * Export applies only to parties whose code is empty or null; parties already carrying a code,
	 * such as those imported from Opal, are not sent again.
	 */
	public static boolean isPartyExportEnabled(Party party) {
		return OrganizationUnitSettings.getInstance().isOpalERPServiceInUse() && StringUtils.isEmptyOrNull(party.getCode());
	}
	
	public static ExternalERPServicePartyExporter getPartyExporter() {
		if (OrganizationUnitSettings.getInstance().isOpalERPServiceInUse())
			return OpalPartyExporter.getInstance();
		return DummyExternelERPServicePartyExporter.getInstance();
	}

	public static boolean isProductImportEnabled() {
		return OrganizationUnitSettings.getInstance().isOpalERPServiceInUse();
	}
	
	public static ExternalERPServiceImporter getProductImporter() {
		assert isProductImportEnabled();
		if (OrganizationUnitSettings.getInstance().isOpalERPServiceInUse())
			return new OpalProductImporter();
		// Reached only when the Opal setting is off and assertions are disabled; with assertions
		// on, the assert above fails first.
		throw new UnsupportedOperationException("Not implemented!");
	}
	
}
