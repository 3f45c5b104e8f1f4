package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

// ------------------------------------------------------------------------------------------------
// Class definition
// ------------------------------------------------------------------------------------------------

/**
 * This class represents the structured Payer element.
 */
public class Payer extends SaferpayContainer
{
	/**
	 * Every field is optional, so an instance from the default constructor serializes to an empty
	 * Payer node.
	 */
	private String m_IpAddress = null; // optional 
	private String m_LanguageCode = null; // optional 
	private DeliveryAddress m_DeliveryAddress = null; // optional 
	private BillingAddress m_BillingAddress = null; // optional 
	
    /**
     * Default constructor.
     */
    public Payer()
    {
        // Nothing to do
    }
    
    /**
     * Clone constructor.
     * 
     * @param other the instance that should be cloned
     */
    public Payer(Payer other)
    {
    	super(other);
    	
    	m_IpAddress = other.m_IpAddress;
    	m_LanguageCode = other.m_LanguageCode;
    	// The address objects are mutable containers, so they are copied through their own clone
    	// constructors and the clone never shares them with the original. A null source address
    	// stays null.
    	m_DeliveryAddress = (other.m_DeliveryAddress != null) ? new DeliveryAddress(other.m_DeliveryAddress) : null;
    	m_BillingAddress = (other.m_BillingAddress != null) ? new BillingAddress(other.m_BillingAddress) : null;
    }
    
    /**
     * Create from JSON node
     *
     * @param  child, the child node
     */
    public Payer(JsonNode child)
    {
    	// Each child is read only if present; absent ones stay null and are skipped again in
    	// toJsonNode, so parsing and re-serializing keeps the same set of children.
    	if (jsonHasChild(child, "IpAddress")) m_IpAddress = (String) jsonGetChild(child, "IpAddress").getValue();
    	if (jsonHasChild(child, "LanguageCode")) m_LanguageCode = (String) jsonGetChild(child, "LanguageCode").getValue();
    	// Nested elements are built by their own JSON constructors from the matching child node.
    	if (jsonHasChild(child, "DeliveryAddress")) m_DeliveryAddress = new DeliveryAddress(jsonGetChild(child, "DeliveryAddress"));
    	if (jsonHasChild(child, "BillingAddress")) m_BillingAddress = new BillingAddress(jsonGetChild(child, "BillingAddress"));
    }
    
    /**
     * Get ipAddress.
     * 
     * @return the parameter
     */
    public String getIpAddress()
    {
        return m_IpAddress;
    }
    
    /**
     * Set ipAddress.
     * 
     * @param ipAddress the parameter to set
     */
    public void setIpAddress(String ipAddress)
    {
        this.m_IpAddress = ipAddress;
    }
    
    /**
     * Get languageCode.
     * 
     * @return the parameter
     */
    public String getLanguageCode()
    {
        return m_LanguageCode;
    }
    
    /**
     * Set languageCode.
     * 
     * @param languageCode the parameter to set
     */
    public void setLanguageCode(String languageCode)
    {
        this.m_LanguageCode = languageCode;
    }
    
    /**
     * Get deliveryAddress.
     * 
     * @return the parameter
     */
    public DeliveryAddress getDeliveryAddress()
    {
        return m_DeliveryAddress;
    }
    
    /**
     * Set deliveryAddress.
     * 
     * @param deliveryAddress the parameter to set
     */
    public void setDeliveryAddress(DeliveryAddress deliveryAddress)
    {
        // Stores the given reference without copying, so later changes by the caller show up in
        // this Payer.
        this.m_DeliveryAddress = deliveryAddress;
    }
    
    /**
     * Get billingAddress.
     * 
     * @return the parameter
     */
    public BillingAddress getBillingAddress()
    {
        return m_BillingAddress;
    }
    
    /**
     * Set billingAddress.
     * 
     * @param billingAddress the parameter to set
     */
    public void setBillingAddress(BillingAddress billingAddress)
    {
        this.m_BillingAddress = billingAddress;
    }
    
    /**
     * Convert to json node
     */
    @Override
    public JsonNode toJsonNode()
    {
		JsonNode jnPayer = new JsonNode("Payer");
        if (m_IpAddress != null)
        {
        	jsonAddChild(jnPayer, "IpAddress", m_IpAddress);
        }
        if (m_LanguageCode != null)
        {
        	jsonAddChild(jnPayer, "LanguageCode", m_LanguageCode);
        }
        if (m_DeliveryAddress != null)
        {
        	jsonAddChild(jnPayer, "DeliveryAddress", m_DeliveryAddress);
        }
        if (m_BillingAddress != null)
        {
        	jsonAddChild(jnPayer, "BillingAddress", m_BillingAddress);
        }
		return jnPayer;
    }
}
