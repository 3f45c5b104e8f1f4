/*
 * Jackson-bound fee summary of a v2 order: a Money total, a discount breakdown and the list of
 * FeePart entries behind it.
 */
package si.quasara.ordering.wolt.order.v2.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE
)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Fees {

    @JsonProperty("total") private Money total;
    @JsonProperty("price_breakdown") private FeesPriceBreakdown priceBreakdown;
    /**
     * Starts as an empty list so an absent parts key leaves an empty list, not null; an explicit
     * JSON null still replaces it with null.
     */
    @JsonProperty("parts") private List<FeePart> parts = new ArrayList<>();

    public Money getTotal() {
        return total;
    }

    public void setTotal(Money total) {
        this.total = total;
    }

    public FeesPriceBreakdown getPriceBreakdown() {
        return priceBreakdown;
    }

    public void setPriceBreakdown(FeesPriceBreakdown priceBreakdown) {
        this.priceBreakdown = priceBreakdown;
    }

    /**
     * Returns the held list itself, so edits through it change this object.
     */
    public List<FeePart> getParts() {
        return parts;
    }

    public void setParts(List<FeePart> parts) {
        this.parts = parts;
    }

}
