package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Value and CurrencyCode are both required. The amount is kept as a String, not a number.
 */
public class Amount extends SaferpayContainer
{
    /**
     * Constructor.
     */
    public Amount()
    {
        // empty
    }

    /**
     * Copy-Constructor.
     *
     * @param src The amount which is to be copied.
     */
    public Amount(final Amount src)
    {
        super(src);
        // copy fields
        m_Value = src.m_Value;
        m_CurrencyCode = src.m_CurrencyCode;
    }

    /**
     * Constructor for constructing an amount object of a JSON node.
     *
     * @param parentNode The parent node.
     */
    public Amount(final JsonNode parentNode)
    {
        // load required properties
        m_Value = (String) jsonGetChild(parentNode, "Value").getValue();
        // Both children are read unconditionally. The casts expect strings, so a child holding a
        // number throws ClassCastException.
        m_CurrencyCode = (String) jsonGetChild(parentNode, "CurrencyCode").getValue();
    }

    /**
     * @return the value of the amount.
     */
    public String getValue()
    {
        return m_Value;
    }

    /**
     * @param value The value of the amount.
     */
    public void setValue(final String value)
    {
        m_Value = value;
    }

    /**
     * @return the currency code of the amount.
     */
    public String getCurrencyCode()
    {
        return m_CurrencyCode;
    }

    /**
     * @param currencyCode The currency code of the amount.
     */
    public void setCurrencyCode(final String currencyCode)
    {
        m_CurrencyCode = currencyCode;
    }

    @Override
    public JsonNode toJsonNode()
    {
        // create JSON node
        final JsonNode rootNode = new JsonNode("Amount");
        // add child elements
        jsonAddChild(rootNode, "Value", m_Value);
        // Neither field is null-checked, so a null Value or CurrencyCode is still added as a
        // child.
        jsonAddChild(rootNode, "CurrencyCode", m_CurrencyCode);
        // return node
        return rootNode;
    }

    /** The amount value. */
    private String m_Value = null;

    /** The currency code. */
    private String m_CurrencyCode = null;
}
