package si.quasara.blagajna.common.cashregister.wolt;

import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.ordering.wolt.WoltEnvironment;
import si.quasara.ordering.wolt.client.v2.WoltApiClient;

public class WoltApiClientFactory {

    private static WoltApiClientFactory instance;

    private final Map<String, AdvantikWoltApiClient> clientsByVenueId = new HashMap<>();

    /**
     * Keys and venue IDs are paired by position in their comma lists. For example, "k1,k2" with
     * "v1,v2" maps v1 to k1. Unequal counts throw. Settings are read only when the singleton is
     * created.
     */
    private WoltApiClientFactory() {
        String woltOrderApiKeys = OrganizationUnitSettings.getInstance().getWoltOrderApiKey();
        String[] apiKeys = woltOrderApiKeys.split(VenueIdProvider.MULTIVALUE_DELIMITER);

        String[] venueIds = VenueIdProvider.getInstance().get();

        if (venueIds.length != apiKeys.length) {
            throw new RuntimeException("Can not initiate Wolt API clients. Number of API keys: " + apiKeys.length + ", number of venue IDs: " + venueIds.length);
        }

        for (int i = 0; i < apiKeys.length; i++) {
            clientsByVenueId.put(venueIds[i], new AdvantikWoltApiClient(getEnvironment(), apiKeys[i]));
        }
    }

    /**
     * Same environment rule as WoltConnectionFactory.
     */
    private WoltEnvironment getEnvironment() {
        return (Application.isDevelopmentMode() || Party.defaultParty().isDemoFiscalisationParty()) ? WoltEnvironment.TEST : WoltEnvironment.PRODUCTION;
    }

    public static WoltApiClientFactory getInstance() {
        if (instance == null) {
            instance = new WoltApiClientFactory();
        }
        return instance;
    }

    /**
     * Returns null for a venue id that is not configured.
     */
    public WoltApiClient getApiClient(String venueId) {
        return clientsByVenueId.get(venueId);
    }
}
