/*
 * Request body naming the client for which a pairing token is to be made; Jackson binds its one
 * field directly and skips unknown properties.
 */
package si.quasara.cloud.inventory.revision.ecr.v1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.constraints.NotBlank;

@JsonAutoDetect(fieldVisibility= JsonAutoDetect.Visibility.ANY, getterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PairingTokenCreate {

    /**
     * A validator rejects a null, empty or blank id.
     */
    @NotBlank
    private String quasaraClientId;

    public String getQuasaraClientId() {
        return quasaraClientId;
    }

    public void setQuasaraClientId(String quasaraClientId) {
        this.quasaraClientId = quasaraClientId;
    }
}
