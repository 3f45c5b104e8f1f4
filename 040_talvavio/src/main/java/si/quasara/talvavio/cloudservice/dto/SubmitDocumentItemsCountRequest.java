/*
 * Jackson request body built from fields only; the base class carries the action code "12", the
 * client and the document id, and this class adds the item count.
 */
package si.quasara.talvavio.cloudservice.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Sets how many items of one document were taken over; Action "12".
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class SubmitDocumentItemsCountRequest extends AbstractDocumentRequest {

    /**
     * A primitive int, so the count is always written, 0 included; the constructor makes no range
     * check.
     */
    @JsonProperty("DocumentItemsCount")
    private int itemsCount;

    public SubmitDocumentItemsCountRequest(final RequestClient requestClient, final String documentId, final int itemsCount) {
        super("12", requestClient, documentId);
        this.itemsCount = itemsCount;
    }
}
