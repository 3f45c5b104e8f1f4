/*
 * Chooses ERP integration objects by the Opal flag in organization unit settings: either a real or
 * a no-op party exporter, and a product importer that exists only while Opal is on.
 */
package si.quasara.blagajna.externalservices;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.externalservices.opal.OpalPartyExporter;
import si.quasara.blagajna.externalservices.opal.OpalProductImporter;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.util.StringUtils;

public class ExternalERPServiceFactory {

    /**
     * True only when Opal is in use and the party's code is null or empty; a party that already
     * has a code is not exported.
     */
    public static boolean isPartyExportEnabled(Party party) {
        return (OrganizationUnitSettings.getInstance().isOpalERPServiceInUse() && StringUtils.isEmptyOrNull(party.getCode()));
    }

    public static ExternalERPServicePartyExporter getPartyExporter() {
        if (OrganizationUnitSettings.getInstance().isOpalERPServiceInUse()) {
            return OpalPartyExporter.getInstance();
        } else {
            return DummyExternalERPServicePartyExporter.getInstance();
        }
    }

    public static boolean isProductImportEnabled() {
        return (OrganizationUnitSettings.getInstance().isOpalERPServiceInUse());
    }

    public static ExternalERPServiceImporter getProductImporter() {
        assert isProductImportEnabled();
        if (OrganizationUnitSettings.getInstance().isOpalERPServiceInUse()) {
            // Creates a new importer on every call.
            return new OpalProductImporter();
        } else {
            throw new UnsupportedOperationException("Not implemented!");
        }
    }
}
