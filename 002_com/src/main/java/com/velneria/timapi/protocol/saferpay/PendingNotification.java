package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

// ------------------------------------------------------------------------------------------------
// Class definition
// ------------------------------------------------------------------------------------------------

/**
 * This class represents the structured PendingNotification element.
 */
public class PendingNotification extends SaferpayContainer
{
	/**
	 * Both fields are optional; with neither set, toJsonNode returns an empty PendingNotification
	 * node.
	 */
	private String m_MerchantEmail = null; // optional 
	private String m_NotifyUrl = null; // optional 
	
	/**
	 * Default constructor.
	 */
    public PendingNotification()
    {
        // Nothing to do
    }
    
    /**
     * Clone constructor.
     * 
     * @param other the instance that should be cloned
     */
    public PendingNotification(PendingNotification other)
    {
    	// Only immutable Strings are held here, so copying the references gives an independent
    	// clone.
    	super(other);
    	
    	m_MerchantEmail = other.m_MerchantEmail;
    	m_NotifyUrl = other.m_NotifyUrl;
    }
    
    /**
     * Create from JSON node
     *
     * @param  child, the child node
     */
    public PendingNotification(JsonNode child)
    {
    	// An absent key leaves the field null; a present value that is not a String makes the cast
    	// fail.
    	if (jsonHasChild(child, "MerchantEmail")) m_MerchantEmail = (String) jsonGetChild(child, "MerchantEmail").getValue();
    	if (jsonHasChild(child, "NotifyUrl")) m_NotifyUrl = (String) jsonGetChild(child, "NotifyUrl").getValue();
    }
    
    /**
     * Get merchantEmail.
     * 
     * @return the parameter
     */
    public String getMerchantEmail()
    {
        return m_MerchantEmail;
    }
    
    /**
     * Set merchantEmail.
     * 
     * @param merchantEmail the parameter to set
     */
    public void setMerchantEmail(String merchantEmail)
    {
        this.m_MerchantEmail = merchantEmail;
    }
    
    /**
     * Get notifyUrl.
     * 
     * @return the parameter
     */
    public String getNotifyUrl()
    {
        return m_NotifyUrl;
    }
    
    /**
     * Set notifyUrl.
     * 
     * @param notifyUrl the parameter to set
     */
    public void setNotifyUrl(String notifyUrl)
    {
        this.m_NotifyUrl = notifyUrl;
    }

    /**
     * Convert to json node
     */
    @Override
    public JsonNode toJsonNode()
    {
		JsonNode jnPendingNotification = new JsonNode("PendingNotification");
		if (m_MerchantEmail  != null) jsonAddChild(jnPendingNotification, "MerchantEmail", m_MerchantEmail);
		if (m_NotifyUrl  != null) jsonAddChild(jnPendingNotification, "NotifyUrl", m_NotifyUrl);
		return jnPendingNotification;
    }
}
