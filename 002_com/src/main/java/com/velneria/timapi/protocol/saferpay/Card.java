package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Structure for card data.
 */
public class Card extends SaferpayContainer {
	/**
	 * Constructor.
	 */
	public Card() {
	}
	
	/**
	 * Copy constructor.
	 */
	public Card(Card p) {
		// super(p) copies the base container state first. The fields below are then copied by
		// reference, which is harmless because String and Long are immutable.
		super(p);
		m_MaskedNumber = p.m_MaskedNumber;
		m_ExpYear = p.m_ExpYear;
		m_ExpMonth = p.m_ExpMonth;
		m_HolderName = p.m_HolderName;
		m_VerificationCode = p.m_VerificationCode;
	}
	
	/**
	 * Constructor to read data from a JSON node.
	 * 
	 * @param src The source node.
	 */
	public Card(JsonNode src) {
		// MaskedNumber, ExpYear and ExpMonth are read without a presence check, while HolderName
		// and VerificationCode are checked first. This matches toJsonNode, which always writes the
		// first three and writes the last two only when set.
		m_MaskedNumber = (String)jsonGetChild(src, "MaskedNumber").getValue();
		// The child value must be a Long, or the cast throws ClassCastException. A null value
		// throws NullPointerException at longValue(). The primitive is then boxed back into the
		// Long field.
		m_ExpYear = ((Long)jsonGetChild(src, "ExpYear").getValue()).longValue();
		m_ExpMonth = ((Long)jsonGetChild(src, "ExpMonth").getValue()).longValue();
		// When an optional child is absent, the member stays null, and toJsonNode then leaves it
		// out.
		if (jsonHasChild(src, "HolderName"))
			m_HolderName = (String)jsonGetChild(src, "HolderName").getValue();
		if (jsonHasChild(src, "VerificationCode"))
			m_VerificationCode = (String)jsonGetChild(src, "VerificationCode").getValue();
	}

	/**
	 * Returns the masked card number, e.g. "9451231234561234" and "940345xxxxxx0019".
	 */
	public String getMaskedNumber() {
		return m_MaskedNumber;
	}

	/**
	 * Sets the masked card number, e.g. "9451231234561234" and "940345xxxxxx0019".
	 * 
	 * @param p The masked card number.
	 */
	public void setMaskedNumber(String p) {
		m_MaskedNumber = p;
	}

	/**
	 * Returns the 4-digit card expiration year.
	 */
	public Long getExpYear() {
		return m_ExpYear;
	}

	/**
	 * Sets the 4-digit card expiration year.
	 * 
	 * @param p The 4-digit card expiration year.
	 */
	public void setExpYear(Long p) {
		m_ExpYear = p;
	}

	/**
	 * Returns the 2-digit card expiration month.
	 */
	public Long getExpMonth() {
		return m_ExpMonth;
	}

	/**
	 * Sets the 2-digit card expiration month.
	 * 
	 * @param p The 2-digit card expiration month.
	 */
	public void setExpMonth(Long p) {
		m_ExpMonth = p;
	}

	/**
	 * Returns the card holder name (also: "card owner" or "cardholder").
	 */
	public String getHolderName() {
		return m_HolderName;
	}

	/**
	 * Sets the card holder name (also: "card owner" or "cardholder").
	 * 
	 * @param p The card holder name.
	 */
	public void setHolderName(String p) {
		m_HolderName = p;
	}

	/**
	 * Returns the 3-digit card verification code (also: CVC or CVV) printed on
	 * the card.
	 */
	public String getVerificationCode() {
		return m_VerificationCode;
	}

	/**
	 * Sets the 3-digit card verification code (also: CVC or CVV) printed on the
	 * card.
	 * 
	 * @param p The 3-digit card verification code.
	 */
	public void setVerificationCode(String p) {
		m_VerificationCode = p;
	}

	/*
	 * Declarations for member variables.
	 */

	// %if Card.MaskedNumber
	private String  m_MaskedNumber = null;
	// %end
	// %if Card.ExpYear
	private Long    m_ExpYear = null;
	// %end
	// %if Card.ExpMonth
	private Long    m_ExpMonth = null;
	// %end
	// %if Card.HolderName
	private String  m_HolderName = null;
	// %end
	// %if Card.VerificationCode
	private String  m_VerificationCode = null;
	// %end

	/**
	 * Converts the structure into a JSON tree node.
	 * 
	 * @return The resulting JSON tree node.
	 */
	public JsonNode toJsonNode() {
		// ExpYear and ExpMonth are added unconditionally, so a Card built with the no-arg
		// constructor passes null for them here.
		JsonNode dst = new JsonNode("Card");

		// %if Card.MaskedNumber
		jsonAddChild(dst, "MaskedNumber", m_MaskedNumber);
		// %end
		// %if Card.ExpYear
		jsonAddChild(dst, "ExpYear", m_ExpYear);
		// %end
		// %if Card.ExpMonth
		jsonAddChild(dst, "ExpMonth", m_ExpMonth);
		// %end
		// %if Card.HolderName
		if (m_HolderName != null)
			jsonAddChild(dst, "HolderName", m_HolderName);
		// %end
		// %if Card.VerificationCode
		if (m_VerificationCode != null)
			jsonAddChild(dst, "VerificationCode", m_VerificationCode);
		// %end

		return dst;
	}
}
