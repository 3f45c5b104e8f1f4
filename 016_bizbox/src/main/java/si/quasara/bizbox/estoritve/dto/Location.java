package si.quasara.bizbox.estoritve.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Methods to get posted location data.
 *
 */
@JsonAutoDetect(fieldVisibility =  JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
        @JsonIgnoreProperties(ignoreUnknown = true)
public class Location {

    /**
     * Each list stays null when its key is absent, so callers must check for null before
     * iterating.
     */
    @JsonProperty("provider")
    private List<Provider> providers = null;

    @JsonProperty("role")
    private List<Role> roles = null;

    @JsonProperty("group")
    private List<Group> groups = null;

    @JsonProperty("user")
    private List<User> users = null;

    /**
     * Singular JSON keys map to plural list fields throughout, as "ehramba" does here.
     */
    @JsonProperty("ehramba")
    private List<EHramba> eHrambas = null;

    /**
     * Bound to the key "hq". A missing key leaves the primitive false, so absence reads as not
     * head quarter.
     */
    @JsonProperty("hq")
    private boolean isHeadQuarter;

    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    /**
     * Keys not declared on this class are ignored, so extra server fields never cause a failure.
     */
    @JsonProperty("elocation")
    private String eLocation;

    /**
     * Get provider instance list
     * @return Provider list
     */
    public List<Provider> getProviders() {
        return providers;
    }

    /**
     * Get role instance list
     * @return Role list
     */
    public List<Role> getRoles() {
        return roles;
    }

    /**
     * Get group instance list
     * @return Group instance list
     */
    public List<Group> getGroups() {
        return groups;
    }

    /**
     * Get user instance list
     * @return User instance list
     */
    public List<User> getUsers() {
        return users;
    }

    /**
     * Get eHramba instance list
     * @return Ehramba instance list
     */
    public List<EHramba> geteHrambas() {
        return eHrambas;
    }

    /**
     * Check if location is the main location of company - head quarter.
     * @return If location is head quarter or not
     */
    public boolean isHeadQuarter() {
        return isHeadQuarter;
    }

    /**
     * Get location Id
     * @return Location id
     */
    public String getId() {
        return id;
    }

    /**
     * Get location name
     * @return Location name
     */
    public String getName() {
        return name;
    }

    /**
     * Get location e-location.
     * @return Location e-location.
     */
    public String geteLocation() {
        return eLocation;
    }

}
