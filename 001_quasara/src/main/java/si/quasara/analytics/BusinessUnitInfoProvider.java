/*
 * A lazily created single instance builds a BusinessUnitInfo from the name of the current
 * organization unit.
 */
package si.quasara.analytics;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.ecr.analytics.events.BusinessUnitInfo;

public class BusinessUnitInfoProvider {

    private static BusinessUnitInfoProvider instance;

    public static BusinessUnitInfoProvider getInstance() {
        if (instance == null) {
            instance = new BusinessUnitInfoProvider();
        }
        return instance;
    }

    private BusinessUnitInfoProvider() {

    }

    /**
     * Each call returns a new object that reads the current organization unit at the moment of the
     * call.
     */
    public BusinessUnitInfo get() {
        return new BusinessUnitInfo(
                Party.currentOrganizationUnit().getName()
        );
    }

}
