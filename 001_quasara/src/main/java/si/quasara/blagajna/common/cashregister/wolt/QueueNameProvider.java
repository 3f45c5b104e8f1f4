package si.quasara.blagajna.common.cashregister.wolt;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.util.StringUtils;

public class QueueNameProvider {

    private static QueueNameProvider instance;

    private QueueNameProvider() {}

    public static QueueNameProvider getInstance() {
        if (instance == null) {
            instance = new QueueNameProvider();
        }
        return instance;
    }

    /**
     * Venue id, an underscore, then the sanitized organization name. For example, venue "v1" and
     * name "Bar 5, d.o.o." give "v1_bar_5_doo".
     */
    public String get(String venueId) {
        return venueId + "_" + toQueueNameSafeValue(nullSafeOrganizationName());
    }

    private String nullSafeOrganizationName() {
        Party organizationUnit = Party.currentOrganizationUnit();
        return organizationUnit == null ? "unknown org. unit" : organizationUnit.getName();
    }

    /**
     * Whitespace becomes underscores before the filter, so word breaks survive while commas and
     * dots are dropped.
     */
    private String toQueueNameSafeValue(String value) {
        String pattern = "[^a-z0-9_]"; // allow only lowercase latin letters, digits and underscores
        return StringUtils.removeMultispaces(StringUtils.removeCarons(value.toLowerCase())).
                replaceAll("\\s", "_").replaceAll(pattern, "");
    }
}
