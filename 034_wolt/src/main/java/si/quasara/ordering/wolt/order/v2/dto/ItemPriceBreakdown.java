/*
 * Holds the price breakdown of one order item as seven Money values that Jackson reads from and
 * writes to JSON. The class annotations make Jackson bind the private fields directly under their
 * snake_case names. The getters and setters therefore serve Java callers only, and renaming them
 * does not change the JSON shape. Unknown keys in the input are skipped rather than failing
 * deserialization. Any of the seven keys that is missing leaves its field null, so callers must
 * null-check each value before using it.
 */
package si.quasara.ordering.wolt.order.v2.dto;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Field visibility ANY with every accessor detection set to NONE makes the JsonProperty names on
 * the fields the only JSON names, so a new field needs its own annotation to get a snake_case key.
 */
@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, setterVisibility = NONE, isGetterVisibility = NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemPriceBreakdown {

    /**
     * No value is computed from another: totals and subtotals are stored exactly as received, and
     * nothing here checks that they agree with each other.
     */
    @JsonProperty(value = "total_before_discounts")
    private Money totalBeforeDiscounts;

    @JsonProperty(value = "total_discounts")
    private Money totalDiscounts;

    @JsonProperty(value = "subtotal_item_discounts")
    private Money subtotalItemDiscounts;

    @JsonProperty(value = "base_price_before_discounts")
    private Money basePriceBeforeDiscounts;

    @JsonProperty(value = "unit_price_before_discounts")
    private Money unitPriceBeforeDiscounts;

    @JsonProperty(value = "subtotal_options_basket_discounts")
    private Money subtotalOptionsBasketDiscounts;

    @JsonProperty(value = "subtotal_options_item_discounts")
    private Money subtotalOptionsItemDiscounts;

    public Money getTotalBeforeDiscounts() {
        return totalBeforeDiscounts;
    }

    public void setTotalBeforeDiscounts(Money totalBeforeDiscounts) {
        this.totalBeforeDiscounts = totalBeforeDiscounts;
    }

    public Money getTotalDiscounts() {
        return totalDiscounts;
    }

    public void setTotalDiscounts(Money totalDiscounts) {
        this.totalDiscounts = totalDiscounts;
    }

    public Money getSubtotalItemDiscounts() {
        return subtotalItemDiscounts;
    }

    public void setSubtotalItemDiscounts(Money subtotalItemDiscounts) {
        this.subtotalItemDiscounts = subtotalItemDiscounts;
    }

    public Money getBasePriceBeforeDiscounts() {
        return basePriceBeforeDiscounts;
    }

    public void setBasePriceBeforeDiscounts(Money basePriceBeforeDiscounts) {
        this.basePriceBeforeDiscounts = basePriceBeforeDiscounts;
    }

    public Money getUnitPriceBeforeDiscounts() {
        return unitPriceBeforeDiscounts;
    }

    public void setUnitPriceBeforeDiscounts(Money unitPriceBeforeDiscounts) {
        this.unitPriceBeforeDiscounts = unitPriceBeforeDiscounts;
    }

    public Money getSubtotalOptionsBasketDiscounts() {
        return subtotalOptionsBasketDiscounts;
    }

    public void setSubtotalOptionsBasketDiscounts(Money subtotalOptionsBasketDiscounts) {
        this.subtotalOptionsBasketDiscounts = subtotalOptionsBasketDiscounts;
    }

    public Money getSubtotalOptionsItemDiscounts() {
        return subtotalOptionsItemDiscounts;
    }

    public void setSubtotalOptionsItemDiscounts(Money subtotalOptionsItemDiscounts) {
        this.subtotalOptionsItemDiscounts = subtotalOptionsItemDiscounts;
    }
}
