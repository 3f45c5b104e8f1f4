/*
 * Builds a new WooCommerce client from the hostname, API key and secret in the organization unit
 * settings. Each call reads the settings again, while the importer and exporter singletons call
 * this once and keep the resulting client.
 */
package si.quasara.blagajna.externalservices.woocommerce;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.woocommerce.WooCommerceClient;

public class WooCommerceServiceProvider {

    public static WooCommerceClient getClient() {
        final OrganizationUnitSettings orgUnitSettings = OrganizationUnitSettings.getInstance();
        return new WooCommerceClient(
                orgUnitSettings.getWooCommerceApiHostname(),
                orgUnitSettings.getWooCommerceApiKey(),
                orgUnitSettings.getWooCommerceApiSecret());
    }
}
