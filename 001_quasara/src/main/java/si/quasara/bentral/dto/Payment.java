package si.quasara.bentral.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * How a reservation is paid: its parts (advances and the rest) as they fall due.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Payment {

    @JsonProperty("dynamics")
    private PaymentPart[] dynamics = new PaymentPart[0];

    public PaymentPart[] getDynamics() {
        return dynamics;
    }
}
