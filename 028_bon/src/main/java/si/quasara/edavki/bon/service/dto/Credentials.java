/*
 * Authentication request body holding a username, a password, a numeric tax number and an
 * accommodation establishment id, all set by the constructor. Jackson writes each field under the
 * key that @JsonProperty gives it and ignores unknown keys when reading.
 */
package si.quasara.edavki.bon.service.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of the authentication request.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Credentials {
    @JsonProperty("username")
    private String username;
    @JsonProperty("password")
    private String password;
    /**
     * Held as a Long, so it goes out as a JSON number, or as null when not given.
     */
    @JsonProperty("taxNumber")
    private Long taxNumber;
    @JsonProperty("accommodationEstablishmentId")
    private String accommodationEstablishmentId;

    /**
     * Arguments follow the field order; username and password are both strings, so a swap still
     * compiles.
     */
    public Credentials(String username, String password, Long taxNumber, String accommodationEstablishmentId) {
        this.username = username;
        this.password = password;
        this.taxNumber = taxNumber;
        this.accommodationEstablishmentId = accommodationEstablishmentId;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public Long getTaxNumber() {
        return taxNumber;
    }

    public String getAccommodationEstablishmentId() {
        return accommodationEstablishmentId;
    }
}
