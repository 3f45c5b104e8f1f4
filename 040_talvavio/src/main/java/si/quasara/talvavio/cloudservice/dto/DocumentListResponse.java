/*
 * The answer to a document list request, bound by Jackson through its fields only, with getters
 * and setters ignored and unknown JSON properties skipped.
 */
package si.quasara.talvavio.cloudservice.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class DocumentListResponse extends StatusResponse {

    /**
     * Starts as an empty list, so an answer that leaves out "Documents" gives an empty list rather
     * than null.
     */
    @JsonProperty("Documents")
    private List<ListDocument> documents = new ArrayList<>();

    public List<ListDocument> getDocuments() {
        return documents;
    }
}
