/*
 * Holds one shop order, the request that placeOrder takes. The header fields come through the
 * constructor, and the lines are appended one at a time with addLine. Because the lines list
 * starts empty rather than null, a request with no lines added carries an empty list.
 */
package si.quasara.advantik.proxy.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An order placed in the online shop: who orders (company, organization unit, user) and the lines.
 */
public class PlaceOrderRequest {

    private Date timestamp;
    private String reference;
    private String vatId;
    private String companyName;
    private String orgUnitName;
    private String initiator;
    private Long initiatorUserId;
    private String comment;
    private boolean urgent;
    /**
     * Initialised here, so both constructors start with an empty list and addLine never meets
     * null.
     */
    private List<PlaceOrderRequestLine> lines = new ArrayList<>();

    public PlaceOrderRequest() {
    }

    public PlaceOrderRequest(Date timestamp, String reference, String vatId, String companyName, String orgUnitName,
                             String initiator, Long initiatorUserId, String comment, boolean urgent) {
        this.timestamp = timestamp;
        this.reference = reference;
        this.vatId = vatId;
        this.companyName = companyName;
        this.orgUnitName = orgUnitName;
        this.initiator = initiator;
        this.initiatorUserId = initiatorUserId;
        this.comment = comment;
        this.urgent = urgent;
    }

    /**
     * Appends in call order, and nothing rejects duplicate products or a null line.
     */
    public void addLine(PlaceOrderRequestLine line) {
        lines.add(line);
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getReference() {
        return reference;
    }

    public String getVatId() {
        return vatId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getOrgUnitName() {
        return orgUnitName;
    }

    public String getInitiator() {
        return initiator;
    }

    public Long getInitiatorUserId() {
        return initiatorUserId;
    }

    public String getComment() {
        return comment;
    }

    public boolean isUrgent() {
        return urgent;
    }

    /**
     * Returns the field itself, not a copy, so a caller's changes to the list change the request.
     */
    public List<PlaceOrderRequestLine> getLines() {
        return lines;
    }
}
