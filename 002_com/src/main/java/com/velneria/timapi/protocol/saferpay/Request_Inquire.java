/*
 * Models an inquire request made of a header, a terminal id and a transaction reference, with
 * conversion to and from JsonNode and a deep-copy constructor. All three fields are required. The
 * JSON constructor reads each one without a presence check, and toJsonNode writes each one without
 * a null check, so no key is ever skipped.
 */
package com.velneria.timapi.protocol.saferpay;

public class Request_Inquire extends com.velneria.timapi.protocol.SaferpayMessage {

    // --- attributes ---
    private RequestHeader m_RequestHeader = null;
    private Long m_TerminalId = null;
    private TransactionReference m_TransactionReference = null;

    // --- constructor ---
    public Request_Inquire() {
    };

    public Request_Inquire(Request_Inquire other) {
        super(other);
        if (other.m_RequestHeader != null) {
            this.m_RequestHeader = new RequestHeader(other.m_RequestHeader);
        }
        // Long is immutable, so sharing the reference keeps the copy independent.
        this.m_TerminalId = other.m_TerminalId;
        if (other.m_TransactionReference != null) {
            this.m_TransactionReference = new TransactionReference(other.m_TransactionReference);
        }
    }

    public Request_Inquire(com.velneria.timapi.protocol.JsonNode node) {
        this.m_RequestHeader = new RequestHeader(jsonGetChild(node, "RequestHeader"));
        // The value is cast to Long and then unboxed. A non-Long value throws ClassCastException,
        // and a null value throws NullPointerException.
        this.m_TerminalId = ((Long) jsonGetChild(node, "TerminalId").getValue()).longValue();
        this.m_TransactionReference = new TransactionReference(jsonGetChild(node, "TransactionReference"));
    }

    // --- getter & setter ---
    public RequestHeader getRequestHeader() {
        return m_RequestHeader;
    }

    public void setRequestHeader(RequestHeader RequestHeader) {
        m_RequestHeader = RequestHeader;
    }

    public Long getTerminalId() {
        return m_TerminalId;
    }

    public void setTerminalId(Long TerminalId) {
        m_TerminalId = TerminalId;
    }

    public TransactionReference getTransactionReference() {
        return m_TransactionReference;
    }

    public void setTransactionReference(TransactionReference TransactionReference) {
        m_TransactionReference = TransactionReference;
    }

    // --- toJsonNode ---
    @Override
    public com.velneria.timapi.protocol.JsonNode toJsonNode() {
        // The children are added in header, terminal id, reference order under a root named
        // "Request".
        com.velneria.timapi.protocol.JsonNode node = new com.velneria.timapi.protocol.JsonNode("Request");
        jsonAddChild(node, "RequestHeader", m_RequestHeader);
        jsonAddChild(node, "TerminalId", m_TerminalId);
        jsonAddChild(node, "TransactionReference", m_TransactionReference);
        return node;
    }
}
