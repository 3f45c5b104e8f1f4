/*
 * Jackson-bound cash details of a v2 order: three Money amounts taken from snake_case JSON keys.
 */
package si.quasara.ordering.wolt.order.v2.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Field detection only, so Jackson writes the private fields directly and never calls these
 * accessors; keys not declared here are skipped.
 */
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE
)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CashPayment {

    /**
     * Any amount missing from the JSON stays null, so callers must check before use.
     */
    @JsonProperty("cash_amount") private Money cashAmount;
    @JsonProperty("cash_to_expect") private Money cashToExpect;
    @JsonProperty("total_paid_by_other_methods") private Money totalPaidByOtherMethods;

    public Money getCashAmount() {
        return cashAmount;
    }

    public void setCashAmount(Money cashAmount) {
        this.cashAmount = cashAmount;
    }

    public Money getCashToExpect() {
        return cashToExpect;
    }

    public void setCashToExpect(Money cashToExpect) {
        this.cashToExpect = cashToExpect;
    }

    public Money getTotalPaidByOtherMethods() {
        return totalPaidByOtherMethods;
    }

    public void setTotalPaidByOtherMethods(Money totalPaidByOtherMethods) {
        this.totalPaidByOtherMethods = totalPaidByOtherMethods;
    }

}
