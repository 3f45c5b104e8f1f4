/*
 * Costs start at zero, so a cancellation whose JSON lacks the costs field reads as zero rather
 * than null.
 */
package si.quasara.bentral.dto;

import java.math.BigDecimal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The costs a canceled reservation still charges.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Cancellation {

    @JsonProperty("costs")
    private BigDecimal costs = BigDecimal.ZERO;

    public BigDecimal getCosts() {
        return costs;
    }
}
