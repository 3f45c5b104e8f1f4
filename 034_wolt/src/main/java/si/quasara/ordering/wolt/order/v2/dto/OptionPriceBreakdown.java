/*
 * Carries the discount breakdown of a single option as four Money values that Jackson binds to
 * snake_case keys through field access. Jackson ignores the getters and setters and skips unknown
 * keys, and missing keys leave the matching field null. Values are stored exactly as received, and
 * no total is recomputed from the subtotals.
 */
package si.quasara.ordering.wolt.order.v2.dto;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * This uses the same binding setup as the other breakdown classes: renaming a field or accessor
 * has no effect on the JSON as long as the JsonProperty name stays.
 */
@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, setterVisibility = NONE, isGetterVisibility = NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class OptionPriceBreakdown {

    @JsonProperty(value = "price_before_discounts")
    private Money priceBeforeDiscounts;

    /**
     * This is not checked against the sum of subtotal_basket_discounts and
     * subtotal_item_discounts.
     */
    @JsonProperty(value = "total_discounts")
    private Money totalDiscounts;

    @JsonProperty(value = "subtotal_basket_discounts")
    private Money subtotalBasketDiscounts;

    @JsonProperty(value = "subtotal_item_discounts")
    private Money subtotalItemDiscounts;

    public Money getPriceBeforeDiscounts() {
        return priceBeforeDiscounts;
    }

    public void setPriceBeforeDiscounts(Money priceBeforeDiscounts) {
        this.priceBeforeDiscounts = priceBeforeDiscounts;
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
