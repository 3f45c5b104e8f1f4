/*
 * Holds a money value as Jackson reads it: the amount is stored as a long of minor units and
 * getAmount returns it as a two-decimal BigDecimal; the currency is read but has no getter.
 */
package si.quasara.ordering.wolt.order.v2.dto;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

/**
 * Wolt sends amounts in minor units, e.g. 1250 for 12.50 EUR.
 */
@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, setterVisibility = NONE, isGetterVisibility = NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Money {

    /**
     * A missing amount leaves 0, which getAmount returns as 0.00.
     */
    @JsonProperty(value = "amount")
    private long amount;

    @JsonProperty(value = "currency")
    private String currency;

    /**
     * The amount in major units, with two decimals.
     */
    public BigDecimal getAmount() {
        // Scale 2 shifts the decimal point, so 1250 gives 12.50 and 625 gives 6.25. The test
        // compares with BigDecimal.equals, which also checks scale, so the fixed scale matters.
        return BigDecimal.valueOf(amount, 2);
    }
}
