/*
 * Jackson binding for a list of document summaries. Getter and setter detection is switched off,
 * so Jackson fills the private fields directly from the named JSON keys and skips any key not
 * mapped here. Callers read the result only through the getters.
 */
package si.quasara.bizbox.estoritve.dto;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Posted summaries of received documents. A missing "document" key leaves the list null.
 *
 */
@JsonAutoDetect(fieldVisibility =  JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentSummaryList {
    /**
     * The JSON key is the singular "document" even though it holds the whole array. An empty array
     * gives an empty list, not null.
     */
    @JsonProperty("document")
    private List<DocumentSummary> documents = null;

    public List<DocumentSummary> getDocuments() {
        return documents;
    }

    @JsonAutoDetect(fieldVisibility =  JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
            setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DocumentSummary {
        /**
         * The id is a boxed Long, so a summary without an id keeps null here, and unboxing it into
         * a long would throw.
         */
        @JsonProperty("id")
        private Long id;

        @JsonProperty("externalId")
        private String externalId;

        @JsonProperty("description")
        private String description;

        public Long getId() {
            return id;
        }

        public String getExternalId() {
            return externalId;
        }

        public String getDescription() {
            return description;
        }
    }
}
