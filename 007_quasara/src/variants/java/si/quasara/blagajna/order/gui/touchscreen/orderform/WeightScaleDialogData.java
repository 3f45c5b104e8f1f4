/*
 * Holds a product, its packaging weight and a scale reading, and formats them as localized strings
 * for a weighing dialog. Net weight is the scale reading minus the packaging. Total value is the
 * product's active gross price multiplied by the net amount, then rounded. Each getter recomputes
 * its value from the three fields.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import static si.quasara.blagajna.common.I18n.i18n;

import java.math.BigDecimal;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.rule.data.RuleContext;

public class WeightScaleDialogData {

    private CatalogProduct product;
    private Quantity packagingWeight;
    private Quantity weightFromScale;

    public WeightScaleDialogData(CatalogProduct product, Quantity packagingWeight, Quantity weightFromScale) {
        this.product = product;
        this.packagingWeight = packagingWeight;
        this.weightFromScale = weightFromScale;
    }

    public String getProductName() {
        return product.getName();
    }

    public String getPricePerUnit() {
        return i18n(getGrossPrice()) + " / " + product.getProductType().getMetric().getName();
    }

    private Money getGrossPrice() {
        // The price is looked up with a new, empty RuleContext on every call.
        return product.getActivePrice(new RuleContext()).getGrossPrice();
    }

    public boolean isPackagingWeightEntered() {
        // A null packaging weight and a zero packaging weight both count as not entered.
        return packagingWeight != null && packagingWeight.getAmount().compareTo(BigDecimal.ZERO) != 0;
    }

    public String getTotalWeight() {
        return i18n(weightFromScale);
    }

    public String getPackagingWeight() {
        return i18n(packagingWeight);
    }

    public String getWeight() {
        return i18n(getNetWeight());
    }

    private Quantity getNetWeight() {
        // Example: a 1.250 reading minus 0.050 of packaging gives a net weight of 1.200.
        return weightFromScale.subtract(packagingWeight);
    }

    public String getTotalValue() {
        // Example: a gross price of 10.00 per unit times a net amount of 1.200 gives 12.00 after
        // rounding.
        return i18n(getGrossPrice().multiply(getNetWeight().getAmount()).round());
    }

}
