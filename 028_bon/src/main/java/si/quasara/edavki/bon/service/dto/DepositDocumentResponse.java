/*
 * Reads the answer to a deposit: Jackson sets the single field straight from the key
 * edpDocumentNumber and skips any other keys.
 */
package si.quasara.edavki.bon.service.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Answer to a deposit: the number the service gave the deposited document.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DepositDocumentResponse {
    /**
     * Stays null when the answer lacks this key; there is no setter.
     */
    @JsonProperty("edpDocumentNumber")
    private String edpDocumentNumber;

    public String getEdpDocumentNumber() {
        return edpDocumentNumber;
    }
}
