/*
 * Models an initialize request: a header, a terminal id, payment data, return URLs, several
 * optional parts and a list of payment method strings. It converts in both directions. The
 * JsonNode constructor reads RequestHeader, TerminalId, Payment and ReturnUrls unconditionally and
 * the rest only when their key exists. toJsonNode writes those four unconditionally and the rest
 * only when non-null. The copy constructor produces a copy whose nested objects and list can be
 * changed without touching the source. The accessors share references with the caller, including
 * the PaymentMethods list.
 */
package com.velneria.timapi.protocol.saferpay;

import java.util.ArrayList;
import java.util.List;

public class Request_Initialize extends com.velneria.timapi.protocol.SaferpayMessage {

    // --- attributes ---
    private RequestHeader m_RequestHeader = null;
    private String m_ConfigSet = null;
    private Long m_TerminalId = null;
    private Payment m_Payment = null;
    private PaymentMeans m_PaymentMeans = null;
    private Payer m_Payer = null;
    private ReturnUrls m_ReturnUrls = null;
    private Styling m_Styling = null;
    private Wallet m_Wallet = null;
    /**
     * Null means the key is absent. An empty list still produces a PaymentMethods node with no
     * entries when serialized.
     */
    private List<String> m_PaymentMethods = null;

    // --- constructor ---
    public Request_Initialize() {
    };

    public Request_Initialize(Request_Initialize other) {
        super(other);
        if (other.m_RequestHeader != null) {
            this.m_RequestHeader = new RequestHeader(other.m_RequestHeader);
        }
        // String and Long are immutable, so sharing these references is enough for an independent
        // copy.
        this.m_ConfigSet = other.m_ConfigSet;
        this.m_TerminalId = other.m_TerminalId;
        if (other.m_Payment != null) {
            this.m_Payment = new Payment(other.m_Payment);
        }
        if (other.m_PaymentMeans != null) {
            this.m_PaymentMeans = new PaymentMeans(other.m_PaymentMeans);
        }
        if (other.m_Payer != null) {
            this.m_Payer = new Payer(other.m_Payer);
        }
        if (other.m_ReturnUrls != null) {
            this.m_ReturnUrls = new ReturnUrls(other.m_ReturnUrls);
        }
        if (other.m_Styling != null) {
            this.m_Styling = new Styling(other.m_Styling);
        }
        if (other.m_Wallet != null) {
            this.m_Wallet = new Wallet(other.m_Wallet);
        }
        // The list is copied into a new ArrayList, so adding or removing methods on one request
        // does not change the other. The String elements themselves are shared.
        if (other.m_PaymentMethods != null) {
            this.m_PaymentMethods = new ArrayList<String>();
            for (String e : other.m_PaymentMethods) {
                this.m_PaymentMethods.add(e);
            }
        }
    }

    public Request_Initialize(com.velneria.timapi.protocol.JsonNode node) {
        this.m_RequestHeader = new RequestHeader(jsonGetChild(node, "RequestHeader"));
        if (jsonHasChild(node, "ConfigSet")) {
            this.m_ConfigSet = (String) jsonGetChild(node, "ConfigSet").getValue();
        }
        // The value is cast to Long, unboxed and reboxed. A value of another type, such as
        // Integer, throws ClassCastException, and a null value throws NullPointerException at
        // longValue().
        this.m_TerminalId = ((Long) jsonGetChild(node, "TerminalId").getValue()).longValue();
        this.m_Payment = new Payment(jsonGetChild(node, "Payment"));
        if (jsonHasChild(node, "PaymentMeans")) {
            this.m_PaymentMeans = new PaymentMeans(jsonGetChild(node, "PaymentMeans"));
        }
        if (jsonHasChild(node, "Payer")) {
            this.m_Payer = new Payer(jsonGetChild(node, "Payer"));
        }
        this.m_ReturnUrls = new ReturnUrls(jsonGetChild(node, "ReturnUrls"));
        if (jsonHasChild(node, "Styling")) {
            this.m_Styling = new Styling(jsonGetChild(node, "Styling"));
        }
        if (jsonHasChild(node, "Wallet")) {
            this.m_Wallet = new Wallet(jsonGetChild(node, "Wallet"));
        }
        // Each child of the PaymentMethods node is taken as a String value in order, so entries
        // "A" and "B" give the two-element list ["A", "B"].
        if (jsonHasChild(node, "PaymentMethods")) {
            this.m_PaymentMethods = new ArrayList<String>();
            for (com.velneria.timapi.protocol.JsonNode child : jsonGetChild(node, "PaymentMethods").getChildren()) {
                this.m_PaymentMethods.add((String) child.getValue());
            }
        }
    }

    // --- getter & setter ---
    public RequestHeader getRequestHeader() {
        return m_RequestHeader;
    }

    public void setRequestHeader(RequestHeader RequestHeader) {
        m_RequestHeader = RequestHeader;
    }

    public String getConfigSet() {
        return m_ConfigSet;
    }

    public void setConfigSet(String ConfigSet) {
        m_ConfigSet = ConfigSet;
    }

    public Long getTerminalId() {
        return m_TerminalId;
    }

    public void setTerminalId(Long TerminalId) {
        m_TerminalId = TerminalId;
    }

    public Payment getPayment() {
        return m_Payment;
    }

    public void setPayment(Payment Payment) {
        m_Payment = Payment;
    }

    public PaymentMeans getPaymentMeans() {
        return m_PaymentMeans;
    }

    public void setPaymentMeans(PaymentMeans PaymentMeans) {
        m_PaymentMeans = PaymentMeans;
    }

    public Payer getPayer() {
        return m_Payer;
    }

    public void setPayer(Payer Payer) {
        m_Payer = Payer;
    }

    public ReturnUrls getReturnUrls() {
        return m_ReturnUrls;
    }

    public void setReturnUrls(ReturnUrls ReturnUrls) {
        m_ReturnUrls = ReturnUrls;
    }

    public Styling getStyling() {
        return m_Styling;
    }

    public void setStyling(Styling Styling) {
        m_Styling = Styling;
    }

    public Wallet getWallet() {
        return m_Wallet;
    }

    public void setWallet(Wallet Wallet) {
        m_Wallet = Wallet;
    }

    public List<String> getPaymentMethods() {
        // Returns the live list, so adding to it changes what toJsonNode writes later.
        return m_PaymentMethods;
    }

    public void setPaymentMethods(List<String> PaymentMethods) {
        m_PaymentMethods = PaymentMethods;
    }

    // --- toJsonNode ---
    @Override
    public com.velneria.timapi.protocol.JsonNode toJsonNode() {
        com.velneria.timapi.protocol.JsonNode node = new com.velneria.timapi.protocol.JsonNode("Request");
        jsonAddChild(node, "RequestHeader", m_RequestHeader);
        if (m_ConfigSet != null) {
            jsonAddChild(node, "ConfigSet", m_ConfigSet);
        }
        // TerminalId is passed to jsonAddChild without a null check, as are Payment and ReturnUrls
        // below.
        jsonAddChild(node, "TerminalId", m_TerminalId);
        jsonAddChild(node, "Payment", m_Payment);
        if (m_PaymentMeans != null) {
            jsonAddChild(node, "PaymentMeans", m_PaymentMeans);
        }
        if (m_Payer != null) {
            jsonAddChild(node, "Payer", m_Payer);
        }
        jsonAddChild(node, "ReturnUrls", m_ReturnUrls);
        if (m_Styling != null) {
            jsonAddChild(node, "Styling", m_Styling);
        }
        if (m_Wallet != null) {
            jsonAddChild(node, "Wallet", m_Wallet);
        }
        // The list is not written through jsonAddChild. A separate PaymentMethods node is built
        // and flagged with setIsDictionary(false). It gets one jsonAddListChild entry per string
        // in iteration order and is appended directly to the request's children. The test is for
        // null, not emptiness, so an empty list still yields the node.
        if (m_PaymentMethods != null) {
            com.velneria.timapi.protocol.JsonNode child = new com.velneria.timapi.protocol.JsonNode("PaymentMethods");
            child.setIsDictionary(false);
            for (String v : m_PaymentMethods) {
                jsonAddListChild(child, v);
            }
            node.getChildren().add(child);
        }
        return node;
    }
}
