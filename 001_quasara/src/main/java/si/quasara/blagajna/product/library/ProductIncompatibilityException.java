/*
 * Reports, through a localized user-facing message naming the product, that an existing product
 * clashes with the library template being matched.
 */
package si.quasara.blagajna.product.library;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.UserException;

class ProductIncompatibilityException extends UserException {

    public ProductIncompatibilityException(String productName) {
        super(I18n.i18n("ProductLibraryForm.IncompatibleProduct", "Product {0} already exists but is incompatible with the library",
                new Object[]{productName}));
    }

}
