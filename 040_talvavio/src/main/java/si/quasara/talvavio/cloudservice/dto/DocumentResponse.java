package si.quasara.talvavio.cloudservice.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Answer to a document request or submission. Unlike StatusResponse, the status stays the raw
 * "code:message" text, e.g. "100:OK".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class DocumentResponse {

    @JsonProperty("Status")
    private String status;

    @JsonProperty("DocumentId")
    private Long id;

    @JsonProperty("DocumentAttributes")
    private DocumentAttribute documentAttributes;

    /**
     * The document as CSV records, read by DocumentDataParser.
     */
    @JsonProperty("DocumentData")
    private String data;

    public String getStatus() {
        return status;
    }

    public Long getId() {
        return id;
    }

    public DocumentAttribute getDocumentAttributes() {
        return documentAttributes;
    }

    public String getData() {
        return data;
    }
}
