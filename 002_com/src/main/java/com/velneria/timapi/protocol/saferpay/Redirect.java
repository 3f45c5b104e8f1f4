package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

// ------------------------------------------------------------------------------------------------
// Class definition
// ------------------------------------------------------------------------------------------------

/**
 * This class represents the structured Redirect element.
 */
public class Redirect extends SaferpayContainer
{
	/**
	 * Both fields are mandatory: the JSON constructor reads them without presence checks and
	 * toJsonNode writes them without null checks.
	 */
	private String m_RedirectUrl = null; // mandatory 
	private Boolean m_PaymentMeansRequired = null; // mandatory 
	
	/**
	 * Default constructor.
	 */
    public Redirect()
    {
        // Nothing to do
    }
    
    /**
     * Clone constructor.
     * 
     * @param other the instance that should be cloned
     */
    public Redirect(Redirect other)
    {
    	super(other);
    	
    	m_RedirectUrl = other.m_RedirectUrl;
    	m_PaymentMeansRequired = other.m_PaymentMeansRequired;
    }
    
    /**
     * Create from JSON node
     *
     * @param  child, the child node
     */
    public Redirect(JsonNode child)
    {
    	m_RedirectUrl = (String) jsonGetChild(child, "RedirectUrl").getValue();
    	// Unboxing through booleanValue() throws NullPointerException when the node's value is
    	// null, and a non-Boolean value fails the cast; the result is boxed back into the Boolean
    	// field.
    	m_PaymentMeansRequired = ((Boolean) jsonGetChild(child, "PaymentMeansRequired").getValue()).booleanValue();
    }
    
    /**
     * Get redirectUrl.
     * 
     * @return the parameter
     */
    public String getRedirectUrl()
    {
        return m_RedirectUrl;
    }
    
    /**
     * Set redirectUrl.
     * 
     * @param redirectUrl the parameter to set
     */
    public void setRedirectUrl(String redirectUrl)
    {
        this.m_RedirectUrl = redirectUrl;
    }
    
    /**
     * Get paymentMeansRequired.
     * 
     * @return the parameter
     */
    public Boolean getPaymentMeansRequired()
    {
        return m_PaymentMeansRequired;
    }
    
    /**
     * Set paymentMeansRequired.
     * 
     * @param paymentMeansRequired the parameter to set
     */
    public void setPaymentMeansRequired(Boolean paymentMeansRequired)
    {
        this.m_PaymentMeansRequired = paymentMeansRequired;
    }

    /**
     * Convert to json node
     */
	@Override
	public JsonNode toJsonNode()
	{
		JsonNode jnRedirect = new JsonNode("Redirect");
		jsonAddChild(jnRedirect, "RedirectUrl", m_RedirectUrl);
		jsonAddChild(jnRedirect, "PaymentMeansRequired", m_PaymentMeansRequired);
		return jnRedirect;
	}
}
