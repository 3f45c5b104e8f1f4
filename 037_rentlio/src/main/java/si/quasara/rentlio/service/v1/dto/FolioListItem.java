/*
 * Folio entry from the current-reservations response. Jackson fills the private fields directly
 * because getters and setters are hidden from auto-detection, and it skips unknown JSON properties
 * instead of failing. Unlike the other entities, its id is a string, and it does not extend the
 * shared base, so it carries no timestamps.
 */
package si.quasara.rentlio.service.v1.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class FolioListItem {

    @JsonProperty("id")
    private String id;

    @JsonProperty("shortCode")
    private String shortCode;

    @JsonProperty("externalFolioCode")
    private String externalFolioCode;

    @JsonProperty("displayCode")
    private String displayCode;

    @JsonProperty("biller")
    private Biller biller;

    public String getId() {
        return id;
    }

    public String getShortCode() {
        return shortCode;
    }

    public String getExternalFolioCode() {
        return externalFolioCode;
    }

    public String getDisplayCode() {
        return displayCode;
    }

    public Biller getBiller() {
        return biller;
    }
}
