/*
 * Chooses the web store integration from organization unit settings. Every check reduces to the
 * WooCommerce flag, so product export and order import are switched on or off together.
 */
package si.quasara.blagajna.externalservices;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.externalservices.woocommerce.WooCommerceOrderImporter;
import si.quasara.blagajna.externalservices.woocommerce.WooCommerceProductExporter;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;

public class ExternalWebStoreFactory {

    public static boolean isServiceInUse() {
        return OrganizationUnitSettings.getInstance().isWooCommerceServiceInUse();
    }

    public static boolean isProductExportEnabled() {
        return isServiceInUse();
    }

    /**
     * The assert runs only when assertions are enabled; otherwise a disabled service reaches the
     * UnsupportedOperationException branch, and getOrderImporter behaves the same way.
     */
    public static ExternalServiceExporter<CatalogProduct> getProductExporter() {
        assert isProductExportEnabled();
        if (OrganizationUnitSettings.getInstance().isWooCommerceServiceInUse()) {
            return WooCommerceProductExporter.getInstance();
        } else {
            throw new UnsupportedOperationException("Not implemented!");
        }
    }

    public static boolean isOrderImportEnabled() {
        return isServiceInUse();
    }

    public static ExternelServiceImporter getOrderImporter() {
        assert isOrderImportEnabled();
        // WebStoreDaemon calls this every minute, so while the flag is off each run throws and is
        // logged.
        if (OrganizationUnitSettings.getInstance().isWooCommerceServiceInUse()) {
            return WooCommerceOrderImporter.getInstance();
        } else {
            throw new UnsupportedOperationException("Not implemented!");
        }
    }

}
