/*
 * One typed entry of a v2 fee breakdown: which fee it is, its Money total and its VAT percentage,
 * bound from JSON fields.
 */
package si.quasara.ordering.wolt.order.v2.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE
)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeePart {

    /**
     * Unmatched type strings become UNKNOWN only if the fallback feature is on.
     */
    @JsonProperty("type") private FeePartType type;
    @JsonProperty("total") private Money total;
    /**
     * BigDecimal keeps the decimal digits exactly as given, so 9.5 stays 9.5, and it stays null
     * when absent.
     */
    @JsonProperty("vat_percentage") private BigDecimal vatPercentage;

    public FeePartType getType() {
        return type;
    }

    public void setType(FeePartType type) {
        this.type = type;
    }

    public Money getTotal() {
        return total;
    }

    public void setTotal(Money total) {
        this.total = total;
    }

    public BigDecimal getVatPercentage() {
        return vatPercentage;
    }

    public void setVatPercentage(BigDecimal vatPercentage) {
        this.vatPercentage = vatPercentage;
    }

}
