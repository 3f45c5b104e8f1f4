package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

// ------------------------------------------------------------------------------------------------
// Class definition
// ------------------------------------------------------------------------------------------------

/**
 * This class represents the structured Recurring element.
 */
public class Recurring extends SaferpayContainer
{
	/**
	 * Declared as Boolean, so it is null until set or parsed even though it is mandatory;
	 * toJsonNode writes it regardless.
	 */
	private Boolean m_Initial = null; // mandatory 
	
	/**
	 * Default constructor.
	 */
    public Recurring()
    {
        // Nothing to do
    }
    
    /**
     * Clone constructor.
     * 
     * @param other the instance that should be cloned
     */
    public Recurring(Recurring other)
    {
    	super(other);
    	
    	m_Initial = other.m_Initial;
    }
    
    /**
     * Create from JSON node
     *
     * @param  child, the child node
     */
    public Recurring(JsonNode child)
    {
    	// Unboxed and boxed again; a null value in the node throws NullPointerException, and a
    	// non-Boolean value fails the cast.
    	m_Initial = ((Boolean) jsonGetChild(child, "Initial").getValue()).booleanValue();
    }
    
    /**
     * Get initial.
     * 
     * @return the parameter
     */
    public Boolean getInitial()
    {
        return m_Initial;
    }
    
    /**
     * Set initial.
     * 
     * @param initial the parameter to set
     */
    public void setInitial(Boolean initial)
    {
        this.m_Initial = initial;
    }

    /**
     * Convert to json node
     */
	@Override
	public JsonNode toJsonNode()
	{
		JsonNode jnRecurring = new JsonNode("Recurring");
		jsonAddChild(jnRecurring, "Initial", m_Initial);
		return jnRecurring;
	}
}
