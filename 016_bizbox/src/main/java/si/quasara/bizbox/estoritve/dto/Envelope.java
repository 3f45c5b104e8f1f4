/*
 * Outgoing JSON body that callers build through the setters. Getter detection is off, so Jackson
 * serializes the private fields directly and no getters are needed to post it.
 */
package si.quasara.bizbox.estoritve.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Posted envelope: a header, the main document and its attachments.
 *
 */
@JsonAutoDetect(fieldVisibility =  JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Envelope {
    /**
     * Under Jackson's default inclusion, a field that is never set is written as JSON null.
     */
    @JsonProperty("header")
    private Header header;

    @JsonProperty("document")
    private Document document;

    @JsonProperty("attachments")
    private Attachments attachments;

    public void setHeader(Header header) {
        this.header = header;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public void setAttachments(Attachments attachments) {
        this.attachments = attachments;
    }
}
