package si.quasara.blagajna.common.cashregister.wolt;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.common.util.StringUtils;

public class VenueIdProvider {

    public static final String MULTIVALUE_DELIMITER = ",";

    private static VenueIdProvider instance;

    private VenueIdProvider() {}

    public static VenueIdProvider getInstance() {
        if (instance == null) {
            instance = new VenueIdProvider();
        }
        return instance;
    }

    /**
     * Provides venue IDs as defined in organization unit settings
     * @return array of Wolt venue IDs
     */
    public String[] get() {
        String woltVenueId = OrganizationUnitSettings.getInstance().getWoltVenueId();
        if (StringUtils.isEmptyOrNull(woltVenueId)) {
            throw new RuntimeException("Wolt venue ID is not set");
        }
        return woltVenueId.split(MULTIVALUE_DELIMITER);
    }

    /**
     * Reads the settings on every call and throws when no venue is set.
     */
    public boolean hasMultipleVenues() {
        return get().length > 1;
    }
}
