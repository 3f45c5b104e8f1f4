/*
 * Holds a total before discounts, the total discounts and their basket and item subtotals as four
 * Money values that Jackson binds through field access. Jackson does not see the accessors,
 * ignores unknown keys, and leaves fields null when keys are absent. The layout matches
 * OptionPriceBreakdown except that the first key is total_before_discounts instead of
 * price_before_discounts, so the two types do not map the same JSON.
 */
package si.quasara.ordering.wolt.order.v2.dto;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, setterVisibility = NONE, isGetterVisibility = NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PriceBreakdown {

    @JsonProperty(value = "total_before_discounts")
    private Money totalBeforeDiscounts;

    /**
     * This is stored as received, and the class does not check that it equals the sum of the two
     * subtotals.
     */
    @JsonProperty(value = "total_discounts")
    private Money totalDiscounts;

    @JsonProperty(value = "subtotal_basket_discounts")
    private Money subtotalBasketDiscounts;

    @JsonProperty(value = "subtotal_item_discounts")
    private Money subtotalItemDiscounts;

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

    public Money getSubtotalBasketDiscounts() {
        return subtotalBasketDiscounts;
    }

    public void setSubtotalBasketDiscounts(Money subtotalBasketDiscounts) {
        this.subtotalBasketDiscounts = subtotalBasketDiscounts;
    }

    public Money getSubtotalItemDiscounts() {
        return subtotalItemDiscounts;
    }

    public void setSubtotalItemDiscounts(Money subtotalItemDiscounts) {
        this.subtotalItemDiscounts = subtotalItemDiscounts;
    }
}
