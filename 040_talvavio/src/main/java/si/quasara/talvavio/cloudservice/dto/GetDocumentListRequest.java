/*
 * A document list request with Action "2". The constructor passes the action and RequestClient to
 * AbstractRequestWithAuthentication and stores the customer VAT number, the DocumentAttribute
 * filter and the date range. Jackson writes it through fields only, under the @JsonProperty names,
 * with both dates as plain yyyyMMdd strings.
 */
package si.quasara.talvavio.cloudservice.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * Lists the documents of one customer in a date range, all of them or only unread ones; Action "2".
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class GetDocumentListRequest extends AbstractRequestWithAuthentication {

    @JsonProperty("CustomerVAT")
    private String customerVAT;

    @JsonProperty("DocumentAttributes")
    private DocumentAttribute documentAttributes;

    /**
     * A pattern with no timezone is applied in the mapper's timezone, UTC unless the mapper is
     * given another, so a Date near local midnight can be written as the neighbouring day.
     */
    @JsonProperty("DateFrom")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyyMMdd")
    private Date fromDate;

    @JsonProperty("DateTo")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyyMMdd")
    private Date toDate;

    /**
     * No argument is checked; null dates, VAT or attributes are stored as given.
     */
    public GetDocumentListRequest(final RequestClient requestClient, final String customerVAT, final DocumentAttribute documentAttributes, final Date fromDate, final Date toDate) {
        super("2", requestClient);
        this.customerVAT = customerVAT;
        this.documentAttributes = documentAttributes;
        this.fromDate = fromDate;
        this.toDate = toDate;
    }
}
