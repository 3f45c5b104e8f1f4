/*
 * Reports, through a localized user-facing message, that a product already exists but conflicts
 * with the library.
 */
package si.quasara.blagajna.product.library;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.UserException;

class ProductIncompatibilityException extends UserException {
    public ProductIncompatibilityException() {
        super(I18n.i18n("ProductLibraryForm.IncompatibleProduct", "Product already exists but is incompatible with the library"));
    }

}
