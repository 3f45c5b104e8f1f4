package si.quasara.advantik.cloud.client.ecr.dto.v1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.constraints.NotBlank;

/**
 * A venue derived from one of the client's organisation units. Jackson reads and writes the
 * fields directly, as in WoltVenue, and ignores unknown properties.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrgUnitDerivedVenue {

    @NotBlank
    private String id;

    @NotBlank
    private String name;

    @NotBlank
    private String quasaraClientId;

    @NotBlank
    private String hmacKey;

    public OrgUnitDerivedVenue() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getQuasaraClientId() {
        return quasaraClientId;
    }

    public String getHmacKey() {
        return hmacKey;
    }
}
