/*
 * Builds a document for posting. Code fills it through setters, and Jackson writes it from the
 * private fields alone, since getter and setter detection is off. Unknown keys are ignored when
 * reading.
 */
package si.quasara.bizbox.estoritve.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Posted document. The file content travels as Base64 text in rawData.
 *
 */
@JsonAutoDetect(fieldVisibility =  JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Document {
    /**
     * This is the caller's own reference for the document.
     */
    @JsonProperty("externalId")
    private String externalId;

    @JsonProperty("description")
    private String description;

    /**
     * How the type and format appear in JSON depends on the DocumentType and DocumentFormat enums.
     */
    @JsonProperty("type")
    private DocumentType type;

    @JsonProperty("format")
    private DocumentFormat format;

    @JsonProperty("fileName")
    private String fileName;

    /**
     * The content is Base64 text, so the caller must encode the file bytes before calling
     * setRawData.
     */
    @JsonProperty("rawData")
    private String rawData;

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setType(DocumentType type) {
        this.type = type;
    }

    public void setFormat(DocumentFormat format) {
        this.format = format;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The text is stored as given, with no encoding or checking done here.
     */
    public void setRawData(String rawData) {
        this.rawData = rawData;
    }
}
