/*
 * Describes one option on an order item: its value, price, VAT percentage, nested price breakdown,
 * count, identifiers and deposit. Jackson fills the private fields directly through their
 * JsonProperty names and skips unknown keys. It never calls the accessors, so logic added to a
 * setter would not run while parsing.
 */
package si.quasara.ordering.wolt.order.v2.dto;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import si.quasara.ordering.wolt.dto.NamedDto;

@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, setterVisibility = NONE, isGetterVisibility = NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Option extends NamedDto {

    @JsonProperty(value = "value")
    private String value;

    @JsonProperty(value = "price")
    private Money price;

    /**
     * This is a primitive, so a missing vat_percentage key leaves 0.0, which reads the same as an
     * explicit zero percentage.
     */
    @JsonProperty(value = "vat_percentage")
    private double vatPercentage;

    /**
     * This is null when the key is missing, because object fields have no default, unlike the
     * primitive vatPercentage and count.
     */
    @JsonProperty(value = "price_breakdown")
    private OptionPriceBreakdown priceBreakdown;

    @JsonProperty(value = "pos_id")
    private String posId;

    /**
     * This is a primitive int, so a missing count is 0 rather than absent; multiplying a price by
     * it would then give 0 for that option.
     */
    @JsonProperty(value = "count")
    private int count;

    @JsonProperty(value = "value_pos_id")
    private String valuePosId;

    /**
     * This is null for options whose payload has no deposit key.
     */
    @JsonProperty(value = "deposit")
    private Deposit deposit;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Money getPrice() {
        return price;
    }

    public void setPrice(Money price) {
        this.price = price;
    }

    public double getVatPercentage() {
        return vatPercentage;
    }

    public void setVatPercentage(double vatPercentage) {
        this.vatPercentage = vatPercentage;
    }

    public OptionPriceBreakdown getPriceBreakdown() {
        return priceBreakdown;
    }

    public void setPriceBreakdown(OptionPriceBreakdown priceBreakdown) {
        this.priceBreakdown = priceBreakdown;
    }

    public String getPosId() {
        return posId;
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getValuePosId() {
        return valuePosId;
    }

    public void setValuePosId(String valuePosId) {
        this.valuePosId = valuePosId;
    }

    public Deposit getDeposit() {
        return deposit;
    }

    public void setDeposit(Deposit deposit) {
        this.deposit = deposit;
    }
}
