package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Brand container. Name is required and PaymentMethod is optional.
 */
public class Brand extends SaferpayContainer
{
    /**
     * Constructor.
     */
    public Brand()
    {
        // empty
    }

    /**
     * Copy-Constructor.
     *
     * @param src The brand which is to be copied.
     */
    public Brand(final Brand src)
    {
        super(src);
        // copy fields
        m_PaymentMethod = src.m_PaymentMethod;
        m_Name = src.m_Name;
    }

    /**
     * Constructor for building a brand object based on a JSON node.
     *
     * @param parentNode The parent JSON node.
     */
    public Brand(final JsonNode parentNode)
    {
        // load optionals
        if (jsonHasChild(parentNode, "PaymentMethod"))
        {
            // The optional PaymentMethod is read first. Name is then read unconditionally and is
            // expected to be present in every brand node.
            m_PaymentMethod = (String) jsonGetChild(parentNode, "PaymentMethod").getValue();
        }
        // load required ones
        m_Name = (String) jsonGetChild(parentNode, "Name").getValue();
    }

    /**
     * @return the brand's payment method.
     */
    public String getPaymentMethod()
    {
        return m_PaymentMethod;
    }

    /**
     * @param paymentMethod The brand's payment method.
     */
    public void setPaymentMethod(final String paymentMethod)
    {
        m_PaymentMethod = paymentMethod;
    }

    /**
     * @return the name of the brand.
     */
    public String getName()
    {
        return m_Name;
    }

    /**
     * @param name The name of the brand.
     */
    public void setName(final String name)
    {
        m_Name = name;
    }

    /**
     * PaymentMethod is added only when set and before Name, in the same order the JSON constructor
     * reads them. Name is always written, even when null.
     */
    @Override
    public JsonNode toJsonNode()
    {
        // build JSON node
        final JsonNode rootNode = new JsonNode("Brand");
        // add optional elements
        if (m_PaymentMethod != null)
        {
            jsonAddChild(rootNode, "PaymentMethod", m_PaymentMethod);
        }
        // add required elements
        jsonAddChild(rootNode, "Name", m_Name);
        // return node
        return rootNode;
    }

    /** The brand's payment method (optional). */
    private String m_PaymentMethod = null;

    /** The brand name (required). */
    private String m_Name = null;
}
