/*
 * Models an insert-alias request holding a header, a RegisterAlias block and a plain string
 * reference, and converts it to and from JsonNode. Every field is treated as required: each is
 * read without a presence check and written without a null check.
 */
package com.velneria.timapi.protocol.saferpay;

public class Request_InsertAlias extends com.velneria.timapi.protocol.SaferpayMessage {

    // --- attributes ---
    private RequestHeader m_RequestHeader = null;
    private RegisterAlias m_RegisterAlias = null;
    private String m_SixTransactionReference = null;

    // --- constructor ---
    public Request_InsertAlias() {
    };

    /**
     * Nested objects are deep-copied through their copy constructors. The String reference is
     * shared, which is enough because String is immutable.
     */
    public Request_InsertAlias(Request_InsertAlias other) {
        super(other);
        if (other.m_RequestHeader != null) {
            this.m_RequestHeader = new RequestHeader(other.m_RequestHeader);
        }
        if (other.m_RegisterAlias != null) {
            this.m_RegisterAlias = new RegisterAlias(other.m_RegisterAlias);
        }
        this.m_SixTransactionReference = other.m_SixTransactionReference;
    }

    public Request_InsertAlias(com.velneria.timapi.protocol.JsonNode node) {
        this.m_RequestHeader = new RequestHeader(jsonGetChild(node, "RequestHeader"));
        this.m_RegisterAlias = new RegisterAlias(jsonGetChild(node, "RegisterAlias"));
        // The value is cast straight to String, so a non-string value under this key throws
        // ClassCastException.
        this.m_SixTransactionReference = (String) jsonGetChild(node, "SixTransactionReference").getValue();
    }

    // --- getter & setter ---
    public RequestHeader getRequestHeader() {
        return m_RequestHeader;
    }

    public void setRequestHeader(RequestHeader RequestHeader) {
        m_RequestHeader = RequestHeader;
    }

    public RegisterAlias getRegisterAlias() {
        return m_RegisterAlias;
    }

    public void setRegisterAlias(RegisterAlias RegisterAlias) {
        m_RegisterAlias = RegisterAlias;
    }

    public String getSixTransactionReference() {
        return m_SixTransactionReference;
    }

    public void setSixTransactionReference(String SixTransactionReference) {
        m_SixTransactionReference = SixTransactionReference;
    }

    // --- toJsonNode ---
    @Override
    public com.velneria.timapi.protocol.JsonNode toJsonNode() {
        // No field is guarded by a null check, so jsonAddChild is called for all three even when a
        // field was never set.
        com.velneria.timapi.protocol.JsonNode node = new com.velneria.timapi.protocol.JsonNode("Request");
        jsonAddChild(node, "RequestHeader", m_RequestHeader);
        jsonAddChild(node, "RegisterAlias", m_RegisterAlias);
        jsonAddChild(node, "SixTransactionReference", m_SixTransactionReference);
        return node;
    }
}
