/*
 * Voucher balance response that holds overall available and total amounts and a separate pair
 * marked 21. The fields are bound from JSON, and unknown keys are skipped.
 */
package si.quasara.edavki.bon.service.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VoucherBalanceResponse21 {
    /**
     * The values are primitive doubles, so a key missing from the response leaves 0.0 and looks
     * the same as a real zero.
     */
    @JsonProperty("availableAmount")
    private double availableAmount;
    @JsonProperty("emso")
    private String emso;
    @JsonProperty("totalValue")
    private double totalValue;
    @JsonProperty("availableAmount21")
    private double availableAmount21;
    @JsonProperty("totalValue21")
    private double totalValue21;

    public double getAvailableAmount() {
        return availableAmount;
    }

    public String getEmso() {
        return emso;
    }

    public double getTotalValue() {
        return totalValue;
    }

    public double getAvailableAmount21() {
        return availableAmount21;
    }

    public double getTotalValue21() {
        return totalValue21;
    }
}
