/*
 * Reports, through a localized user-facing message naming both products, that an existing
 * product's metric does not fit the related template product.
 */
package si.quasara.blagajna.product.library;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.UserException;

public class ProductMetricIncompatibilityException extends UserException {

    public ProductMetricIncompatibilityException(String productName, String templateProductName) {
        super(I18n.i18n("ProductLibraryForm.MetricIncompatibleProduct",
                "Product {0} already exists but metric is incompatible with {1}", new Object[]{productName, templateProductName}));
    }

}
