package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

// ------------------------------------------------------------------------------------------------
// Class definition
// ------------------------------------------------------------------------------------------------

/**
 * This class represents the structured Payee element.
 */
public class Payee extends SaferpayContainer
{
	/**
	 * Iban is the only field the JSON constructor reads and toJsonNode writes without a presence
	 * or null check; the other three are left out of the JSON when null.
	 */
	private String m_Iban = null; // mandatory 
	private String m_HolderName = null; // optional 
	private String m_Bic = null; // optional 
	private String m_BankName = null; // optional 
	
	/**
	 * Default constructor.
	 */
    public Payee()
    {
        // Nothing to do
    }
    
    /**
     * Clone constructor.
     * 
     * @param other the instance that should be cloned
     */
    public Payee(Payee other)
    {
    	// Base class state is copied first; all four fields are immutable Strings, so copying the
    	// references gives an independent clone.
    	super(other);
    	
    	m_Iban = other.m_Iban;
    	m_HolderName = other.m_HolderName;
    	m_Bic = other.m_Bic;
    	m_BankName = other.m_BankName;
    }
    
    /**
     * Create from JSON node
     *
     * @param  child, the child node
     */
    public Payee(JsonNode child)
    {
    	// Read with no jsonHasChild check, so the node is expected to carry Iban; the String cast
    	// fails if its value has another type.
    	m_Iban = (String) jsonGetChild(child, "Iban").getValue();
    	// Optional fields stay null when absent, and toJsonNode then leaves them out again.
    	if (jsonHasChild(child, "HolderName")) m_HolderName = (String) jsonGetChild(child, "HolderName").getValue();
    	if (jsonHasChild(child, "Bic")) m_Bic = (String) jsonGetChild(child, "Bic").getValue();
    	if (jsonHasChild(child, "BankName")) m_BankName = (String) jsonGetChild(child, "BankName").getValue();
    }
    
    /**
     * Get iban.
     * 
     * @return the parameter
     */
    public String getIban()
    {
        return m_Iban;
    }
    
    /**
     * Set iban.
     * 
     * @param iban the parameter to set
     */
    public void setIban(String iban)
    {
        this.m_Iban = iban;
    }
    
    /**
     * Get holderName.
     * 
     * @return the parameter
     */
    public String getHolderName()
    {
        return m_HolderName;
    }
    
    /**
     * Set holderName.
     * 
     * @param holderName the parameter to set
     */
    public void setHolderName(String holderName)
    {
        this.m_HolderName = holderName;
    }
    
    /**
     * Get bic.
     * 
     * @return the parameter
     */
    public String getBic()
    {
        return m_Bic;
    }
    
    /**
     * Set bic.
     * 
     * @param bic the parameter to set
     */
    public void setBic(String bic)
    {
        this.m_Bic = bic;
    }
    
    /**
     * Get bankName.
     * 
     * @return the parameter
     */
    public String getBankName()
    {
        return m_BankName;
    }
    
    /**
     * Set bankName.
     * 
     * @param bankName the parameter to set
     */
    public void setBankName(String bankName)
    {
        this.m_BankName = bankName;
    }

    /**
     * Convert to json node
     */
    @Override
    public JsonNode toJsonNode()
    {
		JsonNode jnPayee = new JsonNode("Payee");
		// Written even when m_Iban is null, unlike the optional fields below.
		jsonAddChild(jnPayee, "Iban", m_Iban);
		if (m_HolderName  != null) jsonAddChild(jnPayee, "HolderName", m_HolderName);
		if (m_Bic  != null) jsonAddChild(jnPayee, "Bic", m_Bic);
		if (m_BankName  != null) jsonAddChild(jnPayee, "BankName", m_BankName);
		return jnPayee;
    }
}
