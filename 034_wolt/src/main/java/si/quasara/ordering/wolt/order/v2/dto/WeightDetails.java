/*
 * Holds weight data for an item as three ints that Jackson binds to snake_case keys through field
 * access, ignoring unknown keys. Missing keys leave 0, because none of the fields is an object.
 */
package si.quasara.ordering.wolt.order.v2.dto;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, setterVisibility = NONE, isGetterVisibility = NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WeightDetails {

    /**
     * This is a primitive int, so a zero weight cannot be told apart from a missing
     * weight_in_grams key.
     */
    @JsonProperty(value = "weight_in_grams")
    private int weightInGrams;

    @JsonProperty(value = "requested_amount")
    private int requestedAmount;

    /**
     * This is stored as a whole number, so a fractional JSON value such as 12.5 is either coerced
     * or rejected according to the mapper's coercion settings.
     */
    @JsonProperty(value = "extra_weight_percentage")
    private int extraWeightPercentage;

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
