/*
 * Holds a pairing code with its creation time and its validity in minutes; Jackson binds the
 * fields directly and ignores unknown properties, and the accessors are plain.
 */
package si.quasara.cloud.inventory.revision.ecr.v1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import org.eclipse.microprofile.openapi.annotations.media.Schema;

/**
 * The code a terminal enters to pair with the venue.
 */
@JsonAutoDetect(fieldVisibility= JsonAutoDetect.Visibility.ANY, getterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PairingToken {

    private String value;

    /**
     * Start of the validity window: a token created at 10:00 with 15 minutes is valid until 10:15.
     */
    private Date createdTimestamp;

    /**
     * A primitive int, so a body without it leaves 0, not null.
     */
    @Schema(description = "Minutes the token stays valid after it is created.")
    private int expireInMinutes;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Date getCreatedTimestamp() {
        return createdTimestamp;
    }

    public void setCreatedTimestamp(Date createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public int getExpireInMinutes() {
        return expireInMinutes;
    }

    public void setExpireInMinutes(int expireInMinutes) {
        this.expireInMinutes = expireInMinutes;
    }
}
