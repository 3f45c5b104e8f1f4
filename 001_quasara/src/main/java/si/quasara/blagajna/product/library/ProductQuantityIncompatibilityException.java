/*
 * Reports, through a localized user-facing message naming both products, that an existing
 * product's quantity does not fit the related template product.
 */
package si.quasara.blagajna.product.library;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.UserException;

public class ProductQuantityIncompatibilityException extends UserException {

    public ProductQuantityIncompatibilityException(String productName, String templateProductName) {
        super(I18n.i18n("ProductLibraryForm.QuantityIncompatibleProduct",
                "Product {0} already exists but quantity is incompatible with {1}", new Object[]{productName, templateProductName}));
    }

}
