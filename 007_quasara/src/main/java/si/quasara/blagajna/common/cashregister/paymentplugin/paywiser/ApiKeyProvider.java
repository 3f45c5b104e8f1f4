/*
 * A lazily created single instance that reads the Paywiser API key from the organization unit
 * settings on every call.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.paywiser;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;

public class ApiKeyProvider {

    private static ApiKeyProvider instance;

    public static ApiKeyProvider getInstance() {
        if (instance == null) {
            instance = new ApiKeyProvider();
        }
        return instance;
    }

    private ApiKeyProvider() {
    }

    public String getKey() {
        // The key is not cached, so a changed setting takes effect on the next call.
        return OrganizationUnitSettings.getInstance()
                .getPaywiserApiKey();
    }
}
