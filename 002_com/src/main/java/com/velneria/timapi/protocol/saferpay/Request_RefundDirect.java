/*
 * Models a direct refund request that carries its own payment means and terminal id instead of a
 * capture reference, with conversion to and from JsonNode. All four fields are required. The JSON
 * constructor reads each one without a presence check, and toJsonNode writes each one without a
 * null check. The copy constructor deep-copies the nested objects and shares the immutable Long
 * terminal id.
 */
package com.velneria.timapi.protocol.saferpay;

public class Request_RefundDirect extends com.velneria.timapi.protocol.SaferpayMessage {

    // --- attributes ---
    private RequestHeader m_RequestHeader = null;
    private Long m_TerminalId = null;
    private Refund m_Refund = null;
    private PaymentMeans m_PaymentMeans = null;

    // --- constructor ---
    public Request_RefundDirect() {
    };

    public Request_RefundDirect(Request_RefundDirect other) {
        super(other);
        if (other.m_RequestHeader != null) {
            this.m_RequestHeader = new RequestHeader(other.m_RequestHeader);
        }
        // Long is immutable, so the reference can be shared.
        this.m_TerminalId = other.m_TerminalId;
        if (other.m_Refund != null) {
            this.m_Refund = new Refund(other.m_Refund);
        }
        if (other.m_PaymentMeans != null) {
            this.m_PaymentMeans = new PaymentMeans(other.m_PaymentMeans);
        }
    }

    public Request_RefundDirect(com.velneria.timapi.protocol.JsonNode node) {
        this.m_RequestHeader = new RequestHeader(jsonGetChild(node, "RequestHeader"));
        // The value is cast and then unboxed. A non-Long value throws ClassCastException, and a
        // null value throws NullPointerException before Refund and PaymentMeans are read.
        this.m_TerminalId = ((Long) jsonGetChild(node, "TerminalId").getValue()).longValue();
        this.m_Refund = new Refund(jsonGetChild(node, "Refund"));
        // PaymentMeans is required here, whereas Request_Initialize treats it as optional.
        this.m_PaymentMeans = new PaymentMeans(jsonGetChild(node, "PaymentMeans"));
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

    public Refund getRefund() {
        return m_Refund;
    }

    public void setRefund(Refund Refund) {
        m_Refund = Refund;
    }

    public PaymentMeans getPaymentMeans() {
        return m_PaymentMeans;
    }

    public void setPaymentMeans(PaymentMeans PaymentMeans) {
        m_PaymentMeans = PaymentMeans;
    }

    // --- toJsonNode ---
    @Override
    public com.velneria.timapi.protocol.JsonNode toJsonNode() {
        // Writes the four children in declaration order under a root named "Request".
        com.velneria.timapi.protocol.JsonNode node = new com.velneria.timapi.protocol.JsonNode("Request");
        jsonAddChild(node, "RequestHeader", m_RequestHeader);
        jsonAddChild(node, "TerminalId", m_TerminalId);
        jsonAddChild(node, "Refund", m_Refund);
        jsonAddChild(node, "PaymentMeans", m_PaymentMeans);
        return node;
    }
}
