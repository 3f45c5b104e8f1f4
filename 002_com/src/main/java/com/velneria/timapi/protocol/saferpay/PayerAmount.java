package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

// ------------------------------------------------------------------------------------------------
// Class definition
// ------------------------------------------------------------------------------------------------

/**
 * This class represents the structured PayerAmount element.
 */
public class PayerAmount extends SaferpayContainer
{
	/**
	 * Both fields are mandatory and kept as Strings; no numeric parsing or rounding of the amount
	 * happens here.
	 */
	private String m_Value = null; // mandatory 
	private String m_CurrencyCode = null; // mandatory 
	
	/**
	 * Default constructor.
	 */
    public PayerAmount()
    {
        // Nothing to do
    }
    
    /**
     * Clone constructor.
     * 
     * @param other the instance that should be cloned
     */
    public PayerAmount(PayerAmount other)
    {
    	super(other);
    	
    	m_Value = other.m_Value;
    	m_CurrencyCode = other.m_CurrencyCode;
    }
    
    /**
     * Create from JSON node
     *
     * @param  child, the child node
     */
    public PayerAmount(JsonNode child)
    {
    	// Both Value and CurrencyCode are read with no presence check, so the node must carry
    	// them; each cast fails if the value is not a String.
    	m_Value = (String) jsonGetChild(child, "Value").getValue();
    	m_CurrencyCode = (String) jsonGetChild(child, "CurrencyCode").getValue();
    }
    
    /**
     * Get value.
     * 
     * @return the parameter
     */
    public String getValue()
    {
        return m_Value;
    }
    
    /**
     * Set value.
     * 
     * @param value the parameter to set
     */
    public void setValue(String value)
    {
        this.m_Value = value;
    }
    
    /**
     * Get currencyCode.
     * 
     * @return the parameter
     */
    public String getCurrencyCode()
    {
        return m_CurrencyCode;
    }
    
    /**
     * Set currencyCode.
     * 
     * @param currencyCode the parameter to set
     */
    public void setCurrencyCode(String currencyCode)
    {
        this.m_CurrencyCode = currencyCode;
    }

    /**
     * Convert to json node
     */
    @Override
    public JsonNode toJsonNode()
    {
		JsonNode jnPayerAmount = new JsonNode("PayerAmount");
		// Written unconditionally; nothing checks that Value and CurrencyCode were set before
		// serializing.
		jsonAddChild(jnPayerAmount, "Value", m_Value);
		jsonAddChild(jnPayerAmount, "CurrencyCode", m_CurrencyCode);
		return jnPayerAmount;
    }
}
