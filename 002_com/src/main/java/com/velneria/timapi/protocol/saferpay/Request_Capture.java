/*
 * Models a capture request as a tree of nested message objects. It can be built field by field,
 * deep-copied, read from a JsonNode and written back to one. The JSON constructor and toJsonNode
 * mirror each other. RequestHeader and TransactionReference are read and written unconditionally,
 * while Amount, Billpay, Partial and PendingNotification are read only when their key is present
 * and written only when non-null. So a request parsed from JSON without, for example, a Billpay
 * key is written back without one too. Getters and setters hand out and store references, not
 * copies.
 */
package com.velneria.timapi.protocol.saferpay;

public class Request_Capture extends com.velneria.timapi.protocol.SaferpayMessage {

    // --- attributes ---
    private RequestHeader m_RequestHeader = null;
    private TransactionReference m_TransactionReference = null;
    /**
     * From here on the fields are optional: each stays null unless it is set or found in the
     * parsed node.
     */
    private Amount m_Amount = null;
    private Billpay m_Billpay = null;
    private Partial m_Partial = null;
    private PendingNotification m_PendingNotification = null;

    // --- constructor ---
    public Request_Capture() {
    };

    /**
     * Deep copy: each non-null nested object is rebuilt through its own copy constructor, so
     * changing a nested object of the copy leaves the original untouched, and null fields stay
     * null.
     */
    public Request_Capture(Request_Capture other) {
        super(other);
        if (other.m_RequestHeader != null) {
            this.m_RequestHeader = new RequestHeader(other.m_RequestHeader);
        }
        if (other.m_TransactionReference != null) {
            this.m_TransactionReference = new TransactionReference(other.m_TransactionReference);
        }
        if (other.m_Amount != null) {
            this.m_Amount = new Amount(other.m_Amount);
        }
        if (other.m_Billpay != null) {
            this.m_Billpay = new Billpay(other.m_Billpay);
        }
        if (other.m_Partial != null) {
            this.m_Partial = new Partial(other.m_Partial);
        }
        if (other.m_PendingNotification != null) {
            this.m_PendingNotification = new PendingNotification(other.m_PendingNotification);
        }
    }

    public Request_Capture(com.velneria.timapi.protocol.JsonNode node) {
        // These two parts are read without a presence check, unlike the four optional members
        // below.
        this.m_RequestHeader = new RequestHeader(jsonGetChild(node, "RequestHeader"));
        this.m_TransactionReference = new TransactionReference(jsonGetChild(node, "TransactionReference"));
        if (jsonHasChild(node, "Amount")) {
            this.m_Amount = new Amount(jsonGetChild(node, "Amount"));
        }
        if (jsonHasChild(node, "Billpay")) {
            this.m_Billpay = new Billpay(jsonGetChild(node, "Billpay"));
        }
        if (jsonHasChild(node, "Partial")) {
            this.m_Partial = new Partial(jsonGetChild(node, "Partial"));
        }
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

    public TransactionReference getTransactionReference() {
        return m_TransactionReference;
    }

    public void setTransactionReference(TransactionReference TransactionReference) {
        m_TransactionReference = TransactionReference;
    }

    public Amount getAmount() {
        return m_Amount;
    }

    public void setAmount(Amount Amount) {
        m_Amount = Amount;
    }

    public Billpay getBillpay() {
        return m_Billpay;
    }

    public void setBillpay(Billpay Billpay) {
        m_Billpay = Billpay;
    }

    public Partial getPartial() {
        return m_Partial;
    }

    public void setPartial(Partial Partial) {
        m_Partial = Partial;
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
        // The root node is named "Request". The two required children are passed to jsonAddChild
        // without a null check, unlike the four optional ones that follow.
        com.velneria.timapi.protocol.JsonNode node = new com.velneria.timapi.protocol.JsonNode("Request");
        jsonAddChild(node, "RequestHeader", m_RequestHeader);
        jsonAddChild(node, "TransactionReference", m_TransactionReference);
        if (m_Amount != null) {
            jsonAddChild(node, "Amount", m_Amount);
        }
        if (m_Billpay != null) {
            jsonAddChild(node, "Billpay", m_Billpay);
        }
        if (m_Partial != null) {
            jsonAddChild(node, "Partial", m_Partial);
        }
        if (m_PendingNotification != null) {
            jsonAddChild(node, "PendingNotification", m_PendingNotification);
        }
        return node;
    }
}
