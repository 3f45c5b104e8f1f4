/*
 * Holds the voucher balance JSON, which Jackson binds straight into the private fields because
 * field detection is ANY and getter and setter detection is off. The getters only hand the bound
 * values to callers such as BalanceConverter.
 */
package si.quasara.edavki.bon.service.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Balance response bound field by field; unknown properties are ignored.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VoucherBalanceResponse {
    /**
     * Both amounts are boxed Double, so a property missing from the JSON stays null rather than
     * becoming zero.
     */
    @JsonProperty("availableAmount")
    private Double availableAmount;
    @JsonProperty("emso")
    private String emso;
    @JsonProperty("totalValue")
    private Double totalValue;

    public Double getAvailableAmount() {
        return availableAmount;
    }

    public String getEmso() {
        return emso;
    }

    public Double getTotalValue() {
        return totalValue;
    }
}
