/*
 * Serializes the list of extra documents as a JSON array under the singular key "document".
 * Jackson reads the private field directly because getter and setter detection is switched off.
 */
package si.quasara.bizbox.estoritve.dto;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Documents posted beside the envelope's main document, in the order they were added.
 *
 */
@JsonAutoDetect(fieldVisibility =  JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Attachments {
    /**
     * The list starts empty, so addDocument never meets a null list and an envelope with no
     * attachments is written as an empty array.
     */
    @JsonProperty("document")
    private List<Document> documents = new ArrayList<>();

    public void addDocument(Document document) {
        documents.add(document);
    }
}
