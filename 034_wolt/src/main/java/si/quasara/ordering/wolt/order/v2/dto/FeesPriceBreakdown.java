/*
 * Jackson-bound discount breakdown of v2 fees: the total before discounts, the discount total and
 * a liability amount, each a Money read from its snake_case key.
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
public class FeesPriceBreakdown {

    /**
     * Each amount is null when its key is absent.
     */
    @JsonProperty("total_before_discounts") private Money totalBeforeDiscounts;
    @JsonProperty("total_discounts") private Money totalDiscounts;
    @JsonProperty("liability") private Money liability;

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

    public Money getLiability() {
        return liability;
    }

    public void setLiability(Money liability) {
        this.liability = liability;
    }

}
