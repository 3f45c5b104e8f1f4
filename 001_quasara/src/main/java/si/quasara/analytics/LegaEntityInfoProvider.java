/*
 * A lazily created single instance builds a LegalEntityInfo from the default party's name and tax
 * number.
 */
package si.quasara.analytics;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.ecr.analytics.events.LegalEntityInfo;

public class LegaEntityInfoProvider {

    private static LegaEntityInfoProvider instance;

    public static LegaEntityInfoProvider getInstance() {
        if (instance == null) {
            instance = new LegaEntityInfoProvider();
        }
        return instance;
    }

    private LegaEntityInfoProvider() {

    }

    /**
     * A null tax number becomes an empty string. The default party is looked up again for each
     * field.
     */
    public LegalEntityInfo get() {
        return new LegalEntityInfo(
                Party.defaultParty().getName(),
                (Party.defaultParty().getTaxNumber() != null)
                        ? Party.defaultParty().getTaxNumber().toString()
                        : ""
        );
    }

}
