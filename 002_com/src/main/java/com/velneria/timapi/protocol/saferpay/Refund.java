package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

// ------------------------------------------------------------------------------------------------
// Class definition
// ------------------------------------------------------------------------------------------------

/**
 * This class represents the structured Refund element.
 */
public class Refund extends SaferpayContainer
{
	/**
	 * Only Amount is mandatory; OrderId and Description are left out of the JSON when null.
	 */
	private Amount m_Amount = null; // mandatory 
	private String m_OrderId = null; // optional 
	private String m_Description = null; // optional 
	
	/**
	 * Default constructor.
	 */
	public Refund()
    {
        // Nothing to do
    }
    
    /**
     * Clone constructor.
     * 
     * @param other the instance that should be cloned
     */
    public Refund(Refund other)
    {
    	super(other);
    	
    	// Amount is copied through its clone constructor so the clone and the original never share
    	// it; a null Amount stays null.
    	m_Amount = (other.m_Amount != null) ? new Amount(other.m_Amount) : null;
    	m_OrderId = other.m_OrderId;
    	m_Description = other.m_Description;
    }
    
    /**
     * Create from JSON node
     *
     * @param  child, the child node
     */
    public Refund(JsonNode child)
    {
    	// Amount has no jsonHasChild check, so the node must carry it; it is parsed by Amount's
    	// own JSON constructor.
    	m_Amount = new Amount(jsonGetChild(child, "Amount"));
    	if (jsonHasChild(child, "OrderId")) m_OrderId = (String) jsonGetChild(child, "OrderId").getValue();
    	if (jsonHasChild(child, "Description")) m_Description = (String) jsonGetChild(child, "Description").getValue();
    }
    
    /**
     * Get amount.
     * 
     * @return the parameter
     */
    public Amount getAmount()
    {
        return m_Amount;
    }
    
    /**
     * Set Amount.
     * 
     * @param Amount the parameter to set
     */
    public void setAmount(Amount Amount)
    {
        // The caller's reference is stored without copying.
        this.m_Amount = Amount;
    }
    
    /**
     * Get orderId.
     * 
     * @return the parameter
     */
    public String getOrderId()
    {
        return m_OrderId;
    }
    
    /**
     * Set orderId.
     * 
     * @param orderId the parameter to set
     */
    public void setOrderId(String orderId)
    {
        this.m_OrderId = orderId;
    }
    
    /**
     * Get description.
     * 
     * @return the parameter
     */
    public String getDescription()
    {
        return m_Description;
    }
    
    /**
     * Set description.
     * 
     * @param description the parameter to set
     */
    public void setDescription(String description)
    {
        this.m_Description = description;
    }

    /**
     * Convert to json node
     */
    @Override
    public JsonNode toJsonNode()
    {
		JsonNode jnRefund = new JsonNode("Refund");
		// Added without a null check, so an unset Amount is still handed to jsonAddChild.
		jsonAddChild(jnRefund, "Amount", m_Amount);
		if (m_OrderId  != null) jsonAddChild(jnRefund, "OrderId", m_OrderId);
		if (m_Description  != null) jsonAddChild(jnRefund, "Description", m_Description);
		return jnRefund;
    }
}
