/*
 * Jackson-bound holder for three weight figures of a v1 item; values come straight from the JSON
 * keys into the fields, and Jackson ignores the getters and setters.
 */
package si.quasara.ordering.wolt.order.v1.dto;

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
public class WeightDetails {

    /**
     * Primitive ints: an absent or null key leaves 0, so zero cannot be told apart from missing;
     * under Jackson's default coercion a value such as 12.5 is truncated to 12.
     */
    @JsonProperty("weight_in_grams") private int weightInGrams;
    @JsonProperty("requested_amount") private int requestedAmount;
    @JsonProperty("extra_weight_percentage") private int extraWeightPercentage;

    public int getWeightInGrams() {
        return weightInGrams;
    }

    public void setWeightInGrams(int weightInGrams) {
        this.weightInGrams = weightInGrams;
    }

    public int getRequestedAmount() {
        return requestedAmount;
    }

    public void setRequestedAmount(int requestedAmount) {
        this.requestedAmount = requestedAmount;
    }

    public int getExtraWeightPercentage() {
        return extraWeightPercentage;
    }

    public void setExtraWeightPercentage(int extraWeightPercentage) {
        this.extraWeightPercentage = extraWeightPercentage;
    }

}
