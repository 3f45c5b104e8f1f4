/*
 * Holds a login token read from a JSON response. Jackson binds the fields directly and ignores
 * getters, setters and unknown keys. Callers use isExpired to decide when a fresh token is needed.
 */
package si.quasara.edavki.bon.service.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.time.ZonedDateTime;

import si.quasara.edavki.bon.ZonedDateTimeDeserializer;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthToken {

    /**
     * The margin in minutes before the real expiry at which the token already counts as expired.
     */
    @JsonIgnore
    public static final int EXPIRATION_MINUTES_THRESHOLD = 20;

    @JsonProperty("expires")
    @JsonDeserialize(using = ZonedDateTimeDeserializer.class)
    private ZonedDateTime expirationDateTime;

    @JsonProperty("token")
    private String token;

    @JsonProperty("loginId")
    private String loginId;

    public String getToken() {
        return token;
    }

    public String getLoginId() {
        return loginId;
    }

    /**
     * True once now is at or past expiry minus the margin; for example, a token expiring at 12:00
     * counts as expired from 11:40 on. It needs "expires" to have been present, because a null
     * expirationDateTime throws here.
     */
    public boolean isExpired() {
        return !ZonedDateTime.now().isBefore(expirationDateTime.minusMinutes(EXPIRATION_MINUTES_THRESHOLD));
    }
}
