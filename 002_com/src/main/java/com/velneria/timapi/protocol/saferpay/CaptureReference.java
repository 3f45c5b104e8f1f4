package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Capture reference container with TransactionId and OrderId. Both are optional and either or both
 * may be null.
 */
public class CaptureReference extends SaferpayContainer
{
    /**
     * Constructor.
     */
    public CaptureReference()
    {
        // empty
    }

    /**
     * Copy-Constructor.
     *
     * @param src The capture reference which is to be copied.
     */
    public CaptureReference(final CaptureReference src)
    {
        super(src);
        // copy fields
        m_TransactionId = src.m_TransactionId;
        m_OrderId = src.m_OrderId;
    }

    /**
     * Constructor for building a capture reference object based on a JSON node.
     *
     * @param parentNode The parent JSON node.
     */
    public CaptureReference(final JsonNode parentNode)
    {
        // load properties if available
        if (jsonHasChild(parentNode, "TransactionId"))
        {
            // A missing child leaves its field null. An empty node therefore yields an object with
            // both fields null.
            m_TransactionId = (String) jsonGetChild(parentNode, "TransactionId").getValue();
        }
        if (jsonHasChild(parentNode, "OrderId"))
        {
            m_OrderId = (String) jsonGetChild(parentNode, "OrderId").getValue();
        }
    }

    /**
     * @return the transaction ID.
     */
    public String getTransactionId()
    {
        return m_TransactionId;
    }

    /**
     * @param transactionId the transaction ID to set
     */
    public void setTransactionId(final String transactionId)
    {
        m_TransactionId = transactionId;
    }

    /**
     * @return the order ID.
     */
    public String getOrderId()
    {
        return m_OrderId;
    }

    /**
     * @param orderId the order ID to set
     */
    public void setOrderId(final String orderId)
    {
        m_OrderId = orderId;
    }

    /**
     * Fields are written only when non-null. An object with neither field set serializes to an
     * empty "CaptureReference" node.
     */
    @Override
    public JsonNode toJsonNode()
    {
        // build JSON node
        final JsonNode rootNode = new JsonNode("CaptureReference");
        // add child elements
        if (m_TransactionId != null)
        {
            jsonAddChild(rootNode, "TransactionId", m_TransactionId);
        }
        if (m_OrderId != null)
        {
            jsonAddChild(rootNode, "OrderId", m_OrderId);
        }
        // return node
        return rootNode;
    }

    /** The transaction ID. */
    private String m_TransactionId = null;

    /** The order ID. */
    private String m_OrderId = null;

}
