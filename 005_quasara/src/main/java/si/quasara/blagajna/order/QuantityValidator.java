/*
 * Checks a quantity entered for an order line of a given product type. The value must be non-null,
 * may be negative only for a user with the negative-quantity privilege, and must be whole unless
 * the product type allows decimal quantities.
 */
package si.quasara.blagajna.order;

import java.math.BigDecimal;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.NotNullValidator;

public class QuantityValidator extends NotNullValidator<BigDecimal> {

    private final ProductType productType;

    public QuantityValidator(ProductType productType) {
        this.productType = productType;
    }

    @Override
    public void validate(BigDecimal newQuantity) throws ValidationException {
        super.validate(newQuantity);
        if (newQuantity.signum() == -1
                && !User.currentUser().hasPrivilege(Privilege.SET_NEGATIVE_QUANTITY_ON_ORDER_LINE)) {
            throw new ValidationException(
                    I18n.i18n("TouchScreenSalesOrderForm.QuantityNegativeException",
                            "You do not have privilege to enter negative quantity!"));
        }
        // The whole-number test uses compareTo, so 3.00 passes while 2.5 leaves a remainder of 0.5
        // and is rejected.
        if (!productType.isCatalogProductQuantityDecimal()
                && newQuantity.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO) != 0) {
            throw new ValidationException(
                    I18n.i18n("TouchScreenSalesOrderForm.QuantityDecimalException",
                            "You cannot enter a decimal quantity!"));
        }

    }

}
