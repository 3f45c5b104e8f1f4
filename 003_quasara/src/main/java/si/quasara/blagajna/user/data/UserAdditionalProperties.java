/*
 * Extra per-user settings mapped to JSON through fields only, with getters and setters ignored,
 * and with unknown keys skipped when reading.
 */
package si.quasara.blagajna.user.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE
)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserAdditionalProperties {

    /**
     * Shared default instance with a null percentage and the flag false. Because the class has
     * setters, changing this instance changes it for every holder of the constant.
     */
    public final static UserAdditionalProperties NULL_ADDITIONAL_PROPERTIES = new UserAdditionalProperties();

    private BigDecimal hourPercentageForSharedTip;

    private boolean notReceiveTransportAllowance;

    public BigDecimal getHourPercentageForSharedTip() {
        return hourPercentageForSharedTip;
    }

    public void setHourPercentageForSharedTip(BigDecimal hourPercentageForSharedTip) {
        this.hourPercentageForSharedTip = hourPercentageForSharedTip;
    }

    public boolean isNotReceiveTransportAllowance() {
        return notReceiveTransportAllowance;
    }

    public void setNotReceiveTransportAllowance(boolean notReceiveTransportAllowance) {
        this.notReceiveTransportAllowance = notReceiveTransportAllowance;
    }
}
