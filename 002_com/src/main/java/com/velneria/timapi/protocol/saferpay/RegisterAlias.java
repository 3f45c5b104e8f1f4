package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

// ------------------------------------------------------------------------------------------------
// Class definition
// ------------------------------------------------------------------------------------------------

/**
 * This class represents the structured RegisterAlias element.
 */
public class RegisterAlias extends SaferpayContainer
{
	/**
	 * All three fields are optional; each is read only when present and written only when
	 * non-null, so unset fields never appear in the JSON.
	 */
	private String m_IdGenerator = null; // optional 
	private String m_Id = null; // optional 
	/**
	 * Kept as a Long; the JSON constructor requires the node's Lifetime value to be a Long itself,
	 * since the cast does not convert other number types.
	 */
	private Long m_Lifetime = null; // optional 
	
	/**
	 * Default constructor.
	 */
    public RegisterAlias()
    {
        // Nothing to do
    }
    
    /**
     * Clone constructor.
     * 
     * @param other the instance that should be cloned
     */
    public RegisterAlias(RegisterAlias other)
    {
    	super(other);
    	
    	m_IdGenerator = other.m_IdGenerator;
    	m_Id = other.m_Id;
    	// All three fields are immutable types, so copying the references yields an independent
    	// clone.
    	m_Lifetime = other.m_Lifetime;
    }
    
    /**
     * Create from JSON node
     *
     * @param  child, the child node
     */
    public RegisterAlias(JsonNode child)
    {
    	if (jsonHasChild(child, "IdGenerator")) m_IdGenerator = (String) jsonGetChild(child, "IdGenerator").getValue();
    	if (jsonHasChild(child, "Id")) m_Id = (String) jsonGetChild(child, "Id").getValue();
    	// The unbox and rebox leave the value unchanged; a null value throws NullPointerException
    	// even though jsonHasChild reported the key.
    	if (jsonHasChild(child, "Lifetime")) m_Lifetime = ((Long) jsonGetChild(child, "Lifetime").getValue()).longValue();
    }
    
    /**
     * Get idGenerator.
     * 
     * @return the parameter
     */
    public String getIdGenerator()
    {
        return m_IdGenerator;
    }
    
    /**
     * Set idGenerator.
     * 
     * @param idGenerator the parameter to set
     */
    public void setIdGenerator(String idGenerator)
    {
        this.m_IdGenerator = idGenerator;
    }
    
    /**
     * Get id.
     * 
     * @return the parameter
     */
    public String getId()
    {
        return m_Id;
    }
    
    /**
     * Set id.
     * 
     * @param id the parameter to set
     */
    public void setId(String id)
    {
        this.m_Id = id;
    }
    
    /**
     * Get lifetime.
     * 
     * @return the parameter
     */
    public Long getLifetime()
    {
        return m_Lifetime;
    }
    
    /**
     * Set lifetime.
     * 
     * @param lifetime the parameter to set
     */
    public void setLifetime(Long lifetime)
    {
        this.m_Lifetime = lifetime;
    }

    /**
     * Convert to json node
     */
    @Override
    public JsonNode toJsonNode()
    {
		JsonNode jnRegisterAlias = new JsonNode("RegisterAlias");
		if (m_IdGenerator != null) jsonAddChild(jnRegisterAlias, "IdGenerator", m_IdGenerator);
		if (m_Id != null) jsonAddChild(jnRegisterAlias, "Id", m_Id);		
		if (m_Lifetime != null) jsonAddChild(jnRegisterAlias, "Lifetime", m_Lifetime);
		return jnRegisterAlias;
    }
}
