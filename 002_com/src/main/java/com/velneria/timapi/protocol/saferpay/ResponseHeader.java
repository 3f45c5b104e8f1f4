/*
 * Holds the two string fields of a response header and converts them to and from a JsonNode named
 * "ResponseHeader". Both fields are read without a presence check and written without a null
 * check.
 */
package com.velneria.timapi.protocol.saferpay;

public class ResponseHeader extends com.velneria.timapi.protocol.SaferpayContainer {

    // --- attributes ---
    private String m_SpecVersion = null;
    private String m_RequestId = null;

    // --- constructor ---
    public ResponseHeader() {
    };

    public ResponseHeader(ResponseHeader other) {
        super(other);
        // Plain reference copies are enough because both fields are immutable Strings.
        this.m_SpecVersion = other.m_SpecVersion;
        this.m_RequestId = other.m_RequestId;
    }

    public ResponseHeader(com.velneria.timapi.protocol.JsonNode node) {
        // Each value is cast to String, so a non-string value throws ClassCastException. The keys
        // are read without a presence check.
        this.m_SpecVersion = (String) jsonGetChild(node, "SpecVersion").getValue();
        this.m_RequestId = (String) jsonGetChild(node, "RequestId").getValue();
    }

    // --- getter & setter ---
    public String getSpecVersion() {
        return m_SpecVersion;
    }

    public void setSpecVersion(String SpecVersion) {
        m_SpecVersion = SpecVersion;
    }

    public String getRequestId() {
        return m_RequestId;
    }

    public void setRequestId(String RequestId) {
        m_RequestId = RequestId;
    }

    // --- toJsonNode ---
    @Override
    public com.velneria.timapi.protocol.JsonNode toJsonNode() {
        com.velneria.timapi.protocol.JsonNode node = new com.velneria.timapi.protocol.JsonNode("ResponseHeader");
        jsonAddChild(node, "SpecVersion", m_SpecVersion);
        jsonAddChild(node, "RequestId", m_RequestId);
        return node;
    }
}
