/*
 * Models a refund request that pairs refund data with a reference to an earlier capture, plus an
 * optional pending notification. The JSON constructor requires RequestHeader, Refund and
 * CaptureReference and reads PendingNotification only if it is present. toJsonNode mirrors this:
 * it writes the three unconditionally and writes PendingNotification only when it is non-null. The
 * copy constructor deep-copies each non-null nested object.
 */
package com.velneria.timapi.protocol.saferpay;

public class Request_Refund extends com.velneria.timapi.protocol.SaferpayMessage {

    // --- attributes ---
    private RequestHeader m_RequestHeader = null;
    private Refund m_Refund = null;
    private CaptureReference m_CaptureReference = null;
    private PendingNotification m_PendingNotification = null;

    // --- constructor ---
    public Request_Refund() {
    };

    /**
     * Each nested object is rebuilt through its copy constructor, so the copy can be edited
     * freely. Fields that are null in the source stay null.
     */
    public Request_Refund(Request_Refund other) {
        super(other);
        if (other.m_RequestHeader != null) {
            this.m_RequestHeader = new RequestHeader(other.m_RequestHeader);
        }
        if (other.m_Refund != null) {
            this.m_Refund = new Refund(other.m_Refund);
        }
        if (other.m_CaptureReference != null) {
            this.m_CaptureReference = new CaptureReference(other.m_CaptureReference);
        }
        if (other.m_PendingNotification != null) {
            this.m_PendingNotification = new PendingNotification(other.m_PendingNotification);
        }
    }

    public Request_Refund(com.velneria.timapi.protocol.JsonNode node) {
        this.m_RequestHeader = new RequestHeader(jsonGetChild(node, "RequestHeader"));
        this.m_Refund = new Refund(jsonGetChild(node, "Refund"));
        this.m_CaptureReference = new CaptureReference(jsonGetChild(node, "CaptureReference"));
        // PendingNotification is the only optional part. Without the key the field stays null, and
        // toJsonNode then leaves the key out again.
        if (jsonHasChild(node, "PendingNotification")) {
            this.m_PendingNotification = new PendingNotification(jsonGetChild(node, "PendingNotification"));
        }
    }

    // --- getter & setter ---
    public RequestHeader getRequestHeader() {
        return m_RequestHeader;
    }

    public void setRequestHeader(RequestHeader RequestHeader) {
        m_RequestHeader = RequestHeader;
    }

    /**
     * Returns the stored object itself, so changes to it show up in the next toJsonNode call.
     */
    public Refund getRefund() {
        return m_Refund;
    }

    public void setRefund(Refund Refund) {
        m_Refund = Refund;
    }

    public CaptureReference getCaptureReference() {
        return m_CaptureReference;
    }

    public void setCaptureReference(CaptureReference CaptureReference) {
        m_CaptureReference = CaptureReference;
    }

    public PendingNotification getPendingNotification() {
        return m_PendingNotification;
    }

    public void setPendingNotification(PendingNotification PendingNotification) {
        m_PendingNotification = PendingNotification;
    }

    // --- toJsonNode ---
    @Override
    public com.velneria.timapi.protocol.JsonNode toJsonNode() {
        // The required parts are added first in a fixed order, then the optional notification.
        com.velneria.timapi.protocol.JsonNode node = new com.velneria.timapi.protocol.JsonNode("Request");
        jsonAddChild(node, "RequestHeader", m_RequestHeader);
        jsonAddChild(node, "Refund", m_Refund);
        jsonAddChild(node, "CaptureReference", m_CaptureReference);
        if (m_PendingNotification != null) {
            jsonAddChild(node, "PendingNotification", m_PendingNotification);
        }
        return node;
    }
}
