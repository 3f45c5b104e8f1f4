/*
 * Validates an order line quantity for one product type. A null quantity is rejected through
 * NotNullValidator, a negative quantity needs the SET_NEGATIVE_QUANTITY_ON_ORDER_LINE privilege,
 * and fractional quantities are rejected unless the product allows decimal quantities or the
 * caller turns the decimal check off.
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
        // The single-argument form always applies the decimal check.
        validate(newQuantity, true);
    }

    public void validate(BigDecimal newQuantity, boolean validateDecimal) throws ValidationException {
        // Runs the null check first so the checks below never see null.
        super.validate(newQuantity);
        if (newQuantity.signum() == -1) {
            if (!User.currentUser().hasPrivilege(Privilege.SET_NEGATIVE_QUANTITY_ON_ORDER_LINE)) {
                throw new ValidationException(
                        I18n.i18n("TouchScreenSalesOrderForm.QuantityNegativeException", "You do not have privilege to enter negative quantity!"));
            }
        }
        // compareTo ignores scale, so 3.00 has remainder 0.00 and passes, while 2.50 has remainder
        // 0.50 and is rejected. Negative fractions such as -1.5 leave -0.5 and are rejected too.
        if (validateDecimal && !productType.isCatalogProductQuantityDecimal()
                && !(newQuantity.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO) == 0)) {
            throw new ValidationException(
                    I18n.i18n("TouchScreenSalesOrderForm.QuantityDecimalException", "You cannot enter a decimal quantity!"));
        }
    }
}
