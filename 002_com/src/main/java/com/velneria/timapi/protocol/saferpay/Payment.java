package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

// ------------------------------------------------------------------------------------------------
// Class definition
// ------------------------------------------------------------------------------------------------

/**
 * This class represents the structured Payment element.
 */
public class Payment extends SaferpayContainer
{
	/**
	 * Only Amount is mandatory; the seven other fields are omitted from the JSON when null.
	 */
	private Amount m_Amount = null; // mandatory 
	private String m_OrderId = null; // optional 
	private String m_Description = null; // optional 
	private String m_PayerNote = null; // optional 
	private String m_MandateId = null; // optional 
	private Options m_Options = null; // optional 
	private Recurring m_Recurring = null; // optional 
	private Installment m_Installment = null; // optional 
	
    /**
     * Default constructor.
     */
	public Payment()
    {
        // Nothing to do
    }
    
    /**
     * Clone constructor.
     * 
     * @param other the instance that should be cloned
     */
    public Payment(Payment other)
    {
    	super(other);
    	
    	// Amount, Options, Recurring and Installment are mutable containers copied through their
    	// own clone constructors, so the clone shares none of them; a null source field stays null
    	// instead of being passed to a copy constructor.
    	m_Amount = (other.m_Amount != null) ? new Amount(other.m_Amount) : null;
    	m_OrderId = other.m_OrderId;
    	m_Description = other.m_Description;
    	m_PayerNote = other.m_PayerNote;
    	m_MandateId = other.m_MandateId;
    	m_Options = (other.m_Options != null) ? new Options(other.m_Options) : null;
    	m_Recurring = (other.m_Recurring != null) ? new Recurring(other.m_Recurring) : null;
    	m_Installment = (other.m_Installment != null) ? new Installment(other.m_Installment) : null;
    }
    
    /**
     * Create from JSON node
     *
     * @param  child, the child node
     */
    public Payment(JsonNode child)
    {
    	// Amount is parsed with no jsonHasChild check, so the node must carry it; the optional
    	// children below stay null when absent.
    	m_Amount = new Amount(jsonGetChild(child, "Amount"));
    	if (jsonHasChild(child, "OrderId")) m_OrderId = (String) jsonGetChild(child, "OrderId").getValue();
    	if (jsonHasChild(child, "Description")) m_Description = (String) jsonGetChild(child, "Description").getValue();
    	if (jsonHasChild(child, "PayerNote")) m_PayerNote = (String) jsonGetChild(child, "PayerNote").getValue();
    	if (jsonHasChild(child, "MandateId")) m_MandateId = (String) jsonGetChild(child, "MandateId").getValue();
    	// Nested elements are built by their own JSON constructors from the matching child node.
    	if (jsonHasChild(child, "Options")) m_Options = new Options(jsonGetChild(child, "Options"));
    	if (jsonHasChild(child, "Recurring")) m_Recurring = new Recurring(jsonGetChild(child, "Recurring"));
    	if (jsonHasChild(child, "Installment")) m_Installment = new Installment(jsonGetChild(child, "Installment"));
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
     * Set amount.
     * 
     * @param amount the parameter to set
     */
    public void setAmount(Amount amount)
    {
        // Setters keep the caller's reference without copying; the same holds for the other
        // container setters.
        this.m_Amount = amount;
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
     * Get payerNote.
     * 
     * @return the parameter
     */
    public String getPayerNote()
    {
        return m_PayerNote;
    }
    
    /**
     * Set payerNote.
     * 
     * @param payerNote the parameter to set
     */
    public void setPayerNote(String payerNote)
    {
        this.m_PayerNote = payerNote;
    }
    
    /**
     * Get mandateId.
     * 
     * @return the parameter
     */
    public String getMandateId()
    {
        return m_MandateId;
    }
    
    /**
     * Set mandateId.
     * 
     * @param mandateId the parameter to set
     */
    public void setMandateId(String mandateId)
    {
        this.m_MandateId = mandateId;
    }
    
    /**
     * Get options.
     * 
     * @return the parameter
     */
    public Options getOptions()
    {
        return m_Options;
    }
    
    /**
     * Set options.
     * 
     * @param options the parameter to set
     */
    public void setOptions(Options options)
    {
        this.m_Options = options;
    }
    
    /**
     * Get recurring.
     * 
     * @return the parameter
     */
    public Recurring getRecurring()
    {
        return m_Recurring;
    }
    
    /**
     * Set recurring.
     * 
     * @param recurring the parameter to set
     */
    public void setRecurring(Recurring recurring)
    {
        this.m_Recurring = recurring;
    }
    
    /**
     * Get installment.
     * 
     * @return the parameter
     */
    public Installment getInstallment()
    {
        return m_Installment;
    }
    
    /**
     * Set installment.
     * 
     * @param installment the parameter to set
     */
    public void setInstallment(Installment installment)
    {
        this.m_Installment = installment;
    }

    /**
     * Convert to json node
     */
    @Override
    public JsonNode toJsonNode()
    {
		JsonNode jnPayment = new JsonNode("Payment");
		// Added with no null check, so an Amount left unset by the default constructor is still
		// passed to jsonAddChild.
		jsonAddChild(jnPayment, "Amount", m_Amount);
		// Each optional child is emitted only when set, matching the JSON constructor, which sets
		// it only when the key is present.
		if (m_OrderId  != null)
		{
			jsonAddChild(jnPayment, "OrderId", m_OrderId);
		}
		if (m_Description  != null)
		{
			jsonAddChild(jnPayment, "Description", m_Description);
		}
		if (m_PayerNote  != null)
		{
			jsonAddChild(jnPayment, "PayerNote", m_PayerNote);
		}
		if (m_MandateId  != null)
		{
			jsonAddChild(jnPayment, "MandateId", m_MandateId);
		}
		if (m_Options  != null)
		{
			jsonAddChild(jnPayment, "Options", m_Options);
		}
		if (m_Recurring  != null)
		{
			jsonAddChild(jnPayment, "Recurring", m_Recurring);
		}
		if (m_Installment  != null)
		{
			jsonAddChild(jnPayment, "Installment", m_Installment);
		}
		return jnPayment;
    }
}
