/*
 * Jackson-bound price of a v2 order item: unit and base Money, a VAT rate, the line total and a
 * nested ItemPriceBreakdown, all read through fields with unknown keys ignored.
 */
package si.quasara.ordering.wolt.order.v2.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE
)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemPrice {

    @JsonProperty("unit_price") private Money unitPrice;
    @JsonProperty("base_price") private Money basePrice;
    /**
     * Primitive double, so an absent or null rate reads as 0.0 and cannot be told from a real zero
     * rate.
     */
    @JsonProperty("vat_percentage") private double vatPercentage;
    @JsonProperty("total") private Money total;
    /**
     * Nested object bound by the same Jackson rules; null when absent.
     */
    @JsonProperty("price_breakdown") private ItemPriceBreakdown priceBreakdown;

    /**
     * Getters and setters serve Java callers only; Jackson reads and writes the fields.
     */
    public Money getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(Money unitPrice) {
        this.unitPrice = unitPrice;
    }

    public Money getBasePrice() {
        return basePrice;
    }

    public void setBasePrice(Money basePrice) {
        this.basePrice = basePrice;
    }

    public double getVatPercentage() {
        return vatPercentage;
    }

    public void setVatPercentage(double vatPercentage) {
        this.vatPercentage = vatPercentage;
    }

    public Money getTotal() {
        return total;
    }

    public void setTotal(Money total) {
        this.total = total;
    }

    public ItemPriceBreakdown getPriceBreakdown() {
        return priceBreakdown;
    }

    public void setPriceBreakdown(ItemPriceBreakdown priceBreakdown) {
        this.priceBreakdown = priceBreakdown;
    }

}
