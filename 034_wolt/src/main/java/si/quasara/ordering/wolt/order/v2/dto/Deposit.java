/*
 * Jackson-bound deposit pricing: gross and net Money plus a VAT percentage, filled through fields
 * while unknown keys are ignored.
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
public class Deposit {

    @JsonProperty("gross_price") private Money grossPrice;
    @JsonProperty("net_price") private Money netPrice;
    /**
     * A double defaults to 0.0 when the key is absent, so a missing rate reads as zero VAT;
     * FeePart uses BigDecimal, which stays null instead.
     */
    @JsonProperty("vat_percentage") private double vatPercentage;

    public Money getGrossPrice() {
        return grossPrice;
    }

    public void setGrossPrice(Money grossPrice) {
        this.grossPrice = grossPrice;
    }

    public Money getNetPrice() {
        return netPrice;
    }

    public void setNetPrice(Money netPrice) {
        this.netPrice = netPrice;
    }

    public double getVatPercentage() {
        return vatPercentage;
    }

    public void setVatPercentage(double vatPercentage) {
        this.vatPercentage = vatPercentage;
    }

}
