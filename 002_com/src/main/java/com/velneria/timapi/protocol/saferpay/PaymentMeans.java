package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

// ------------------------------------------------------------------------------------------------
// Class definition
// ------------------------------------------------------------------------------------------------

/**
 * This class represents the structured PaymentMeans element.
 */
public class PaymentMeans extends SaferpayContainer
{
	/**
	 * Every field is optional; an instance from the default constructor serializes to an empty
	 * PaymentMeans node.
	 */
	private Brand m_Brand = null; // optional 
	private String m_DisplayText = null; // optional 
	private String m_Wallet = null; // optional 
	private Card m_Card = null; // optional 
	private BankAccount m_BankAccount = null; // optional 
	private Alias m_Alias = null; // optional
	
	/**
	 * Default constructor.
	 */
    public PaymentMeans()
    {
        // Nothing to do
    }
    
    /**
     * Clone constructor.
     * 
     * @param other the instance that should be cloned
     */
    public PaymentMeans(PaymentMeans other)
    {
    	super(other);
    	
    	// Brand, Card, BankAccount and Alias are copied through their own clone constructors so
    	// the clone shares no mutable container with the original; the String fields are shared
    	// since Strings are immutable.
    	m_Brand = (other.m_Brand != null) ? new Brand(other.m_Brand) : null;
    	m_DisplayText = other.m_DisplayText;
    	m_Wallet = other.m_Wallet;
    	m_Card = (other.m_Card != null) ? new Card(other.m_Card) : null;
    	m_BankAccount = (other.m_BankAccount != null) ? new BankAccount(other.m_BankAccount) : null;
    	m_Alias = (other.m_Alias != null) ? new Alias(other.m_Alias) : null;
    }
    
    /**
     * Create from JSON node
     *
     * @param  child, the child node
     */
    public PaymentMeans(JsonNode child)
    {
    	// Each child is read only when present, so an absent key leaves the field null and
    	// toJsonNode omits it again, keeping parse and re-serialize symmetric.
    	if (jsonHasChild(child, "Brand")) m_Brand = new Brand(jsonGetChild(child, "Brand"));
    	// The cast fails if DisplayText holds a value that is not a String.
    	if (jsonHasChild(child, "DisplayText")) m_DisplayText = (String) jsonGetChild(child, "DisplayText").getValue();
    	if (jsonHasChild(child, "Wallet")) m_Wallet = (String) jsonGetChild(child, "Wallet").getValue();
    	if (jsonHasChild(child, "Card")) m_Card = new Card(jsonGetChild(child, "Card"));
    	if (jsonHasChild(child, "BankAccount")) m_BankAccount = new BankAccount(jsonGetChild(child, "BankAccount"));
    	if (jsonHasChild(child, "Alias")) m_Alias = new Alias(jsonGetChild(child, "Alias"));
    }
    
    /**
     * Get brand.
     * 
     * @return the parameter
     */
    public Brand getBrand()
    {
        return m_Brand;
    }
    
    /**
     * Set brand.
     * 
     * @param brand the parameter to set
     */
    public void setBrand(Brand brand)
    {
        this.m_Brand = brand;
    }
    
    /**
     * Get displayText.
     * 
     * @return the parameter
     */
    public String getDisplayText()
    {
        return m_DisplayText;
    }
    
    /**
     * Set displayText.
     * 
     * @param displayText the parameter to set
     */
    public void setDisplayText(String displayText)
    {
        this.m_DisplayText = displayText;
    }
    
    /**
     * Get wallet.
     * 
     * @return the parameter
     */
    public String getWallet()
    {
        return m_Wallet;
    }
    
    /**
     * Set wallet.
     * 
     * @param wallet the parameter to set
     */
    public void setWallet(String wallet)
    {
        this.m_Wallet = wallet;
    }
    
    /**
     * Get card.
     * 
     * @return the parameter
     */
    public Card getCard()
    {
        return m_Card;
    }
    
    /**
     * Set card.
     * 
     * @param card the parameter to set
     */
    public void setCard(Card card)
    {
        // Stored without copying; changes the caller makes to the Card afterwards are seen here.
        this.m_Card = card;
    }
    
    /**
     * Get bankAccount.
     * 
     * @return the parameter
     */
    public BankAccount getBankAccount()
    {
        return m_BankAccount;
    }
    
    /**
     * Set bankAccount.
     * 
     * @param bankAccount the parameter to set
     */
    public void setBankAccount(BankAccount bankAccount)
    {
        this.m_BankAccount = bankAccount;
    }
    
    /**
     * Get alias.
     * 
     * @return the parameter
     */
    public Alias getAlias()
    {
        return m_Alias;
    }
    
    /**
     * Set alias.
     * 
     * @param alias the parameter to set
     */
    public void setAlias(Alias alias)
    {
        this.m_Alias = alias;
    }
    
    /**
     * Convert to json node
     */
    @Override
    public JsonNode toJsonNode()
    {
		JsonNode jnPaymentMeans = new JsonNode("PaymentMeans");
		// Children are written in field declaration order; null fields are skipped rather than
		// written as empty.
		if (m_Brand  != null) jsonAddChild(jnPaymentMeans, "Brand", m_Brand);
		if (m_DisplayText  != null) jsonAddChild(jnPaymentMeans, "DisplayText", m_DisplayText);
		if (m_Wallet  != null) jsonAddChild(jnPaymentMeans, "Wallet", m_Wallet);
		if (m_Card  != null) jsonAddChild(jnPaymentMeans, "Card", m_Card);
		if (m_BankAccount  != null) jsonAddChild(jnPaymentMeans, "BankAccount", m_BankAccount);
		if (m_Alias  != null) jsonAddChild(jnPaymentMeans, "Alias", m_Alias);
		return jnPaymentMeans;
    }
}
