/*
 * Models the response to acquiring a transaction: a response header, the transaction and the
 * payment means, with a deep copy and conversion to and from JsonNode. All three parts are
 * required when parsing and are written without a null check. They go under a root named
 * "Response" rather than the "Request" used by the request classes.
 */
package com.velneria.timapi.protocol.saferpay;

public class Response_AcquireTransaction extends com.velneria.timapi.protocol.SaferpayMessage {

    // --- attributes ---
    private ResponseHeader m_ResponseHeader = null;
    private Transaction m_Transaction = null;
    private PaymentMeans m_PaymentMeans = null;

    // --- constructor ---
    public Response_AcquireTransaction() {
    };

    /**
     * Deep copy: each non-null part is rebuilt through its own copy constructor, so edits to the
     * copy do not reach the original.
     */
    public Response_AcquireTransaction(Response_AcquireTransaction other) {
        super(other);
        if (other.m_ResponseHeader != null) {
            this.m_ResponseHeader = new ResponseHeader(other.m_ResponseHeader);
        }
        if (other.m_Transaction != null) {
            this.m_Transaction = new Transaction(other.m_Transaction);
        }
        if (other.m_PaymentMeans != null) {
            this.m_PaymentMeans = new PaymentMeans(other.m_PaymentMeans);
        }
    }

    public Response_AcquireTransaction(com.velneria.timapi.protocol.JsonNode node) {
        // The header is parsed with ResponseHeader's JSON constructor, which reads SpecVersion and
        // RequestId as strings.
        this.m_ResponseHeader = new ResponseHeader(jsonGetChild(node, "ResponseHeader"));
        this.m_Transaction = new Transaction(jsonGetChild(node, "Transaction"));
        this.m_PaymentMeans = new PaymentMeans(jsonGetChild(node, "PaymentMeans"));
    }

    // --- getter & setter ---
    public ResponseHeader getResponseHeader() {
        return m_ResponseHeader;
    }

    public void setResponseHeader(ResponseHeader ResponseHeader) {
        m_ResponseHeader = ResponseHeader;
    }

    /**
     * Returns the stored Transaction itself, not a copy.
     */
    public Transaction getTransaction() {
        return m_Transaction;
    }

    public void setTransaction(Transaction Transaction) {
        m_Transaction = Transaction;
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
        com.velneria.timapi.protocol.JsonNode node = new com.velneria.timapi.protocol.JsonNode("Response");
        jsonAddChild(node, "ResponseHeader", m_ResponseHeader);
        jsonAddChild(node, "Transaction", m_Transaction);
        jsonAddChild(node, "PaymentMeans", m_PaymentMeans);
        return node;
    }
}
