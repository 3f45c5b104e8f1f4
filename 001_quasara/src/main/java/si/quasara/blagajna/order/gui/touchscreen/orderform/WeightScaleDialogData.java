/*
 * Holds the values of one weighing and turns them into the display strings the weighing dialog
 * shows. The net weight is the scale weight minus the packaging weight. The total is either the
 * price supplied to the constructor or the gross unit price times the net weight, rounded. All
 * quantities share one minimum fraction-digit setting, which is fixed at construction from the
 * metric of the scale weight.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import java.math.BigDecimal;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.rule.data.RuleContext;

public class WeightScaleDialogData {
    private CatalogProduct product;
    private Quantity packagingWeight;
    private Quantity weightFromScale;
    private Money totalPrice;
    private boolean manuallyEntered;
    private int minFractionDigits;

    public WeightScaleDialogData(CatalogProduct product, Quantity packagingWeight, Quantity weightFromScale, Money totalPrice, boolean manuallyEntered) {
        this.product = product;
        this.packagingWeight = packagingWeight;
        this.weightFromScale = weightFromScale;
        this.totalPrice = totalPrice;
        this.manuallyEntered = manuallyEntered;
        // Kilogram weights always show at least three decimals, so gram resolution stays visible
        // (for example 1.200 kg rather than 1.2). Other metrics show none. weightFromScale must be
        // non-null here.
        minFractionDigits = weightFromScale.getMetric().isKg() ? 3 : 0;
    }

    public boolean isManuallyEntered() {
        return manuallyEntered;
    }

    public String getProductName() {
        return product.getName();
    }

    /**
     * Produces text such as "<formatted gross price> / <metric name>", using the metric of the
     * product type rather than the metric of the scale weight.
     */
    public String getPricePerUnit() {
        return formatMoney(getGrossPrice()) + " / " + product.getProductType().getMetric().getName();
    }

    /**
     * A fresh empty RuleContext is used, so the active price is picked without any order-specific
     * context.
     */
    private Money getGrossPrice() {
        return product.getActivePrice(new RuleContext()).getGrossPrice();
    }

    /**
     * A null packaging weight and a zero one both count as not entered. The dialog uses this to
     * decide whether to add the total and packaging rows.
     */
    public boolean isPackagingWeightEntered() {
        return packagingWeight != null && packagingWeight.getAmount().compareTo(BigDecimal.ZERO) != 0;
    }
    public String getTotalWeight() {
        return formatQuantity(weightFromScale);
    }

    public String getPackagingWeight() {
        return formatQuantity(packagingWeight);
    }

    public String getWeight() {
        return formatQuantity(getNetWeight());
    }

    private Quantity getNetWeight() {
        return weightFromScale.subtract(packagingWeight);
    }

    public String getTotalValue() {
        return formatMoney(getTotal());
    }

    /**
     * A supplied totalPrice always wins. Otherwise, for example, a gross price of 2.50 and a net
     * weight of 0.400 give 1.00 before round().
     */
    private Money getTotal() {
        if (totalPrice != null) {
            return totalPrice;
        }
        return getGrossPrice().multiply(getNetWeight().getAmount()).round();
    }

    private String formatQuantity(Quantity quantity) {
        return I18n.i18n(quantity, false, minFractionDigits);
    }

    private String formatMoney(Money money) {
        return I18n.i18n(money);
    }
}
