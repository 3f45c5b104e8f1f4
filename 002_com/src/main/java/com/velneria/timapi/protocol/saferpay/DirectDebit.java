package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Structure to provide data for debiting with SEPA direct debit or for making a recurring payment agreement.
 */
public class DirectDebit extends SaferpayContainer {
	/**
	 * Constructor.
	 */
	public DirectDebit() {
	}
	
	/**
	 * Copy constructor.
	 */
	public DirectDebit(DirectDebit p) {
		// Both fields are immutable Strings, so copying the references is enough for an
		// independent copy.
		super(p);
		m_MandateId = p.m_MandateId;
		m_CreditorId = p.m_CreditorId;
	}
	
	/**
	 * Constructor to read data from a JSON node.
	 * 
	 * @param src The source node.
	 */
	public DirectDebit(JsonNode src) {
		// MandateId and CreditorId are both read without a presence check, so both children must
		// exist in the source node.
		m_MandateId = (String)jsonGetChild(src, "MandateId").getValue();
		m_CreditorId = (String)jsonGetChild(src, "CreditorId").getValue();
	}

	/**
	 * Returns the identifier of the SEPA mandate given by the Payer.
	 */
	public String getMandateId() {
		return m_MandateId;
	}

	/**
	 * Sets the identifier of the SEPA mandate given by the Payer.
	 * 
	 * @param p The identifier of the SEPA mandate given by the Payer.
	 */
	public void setMandateId(String p) {
		m_MandateId = p;
	}

	/**
	 * Returns the unique customer identification (CI) of the Payee at which
	 * where the SEPA mandate was recorded, is only required for creditor ids
	 * from Luxembourg.
	 */
	public String getCreditorId() {
		return m_CreditorId;
	}

	/**
	 * Sets the unique customer identification (CI) of the Payee at which where
	 * the SEPA mandate was recorded, is only required for creditor ids from
	 * Luxembourg.
	 * 
	 * @param p The unique customer identification (CI) of the Payee at which
	 *            where the SEPA mandate was recorded, is only required for
	 *            creditor ids from Luxembourg.
	 */
	public void setCreditorId(String p) {
		// Accepts null. toJsonNode still adds CreditorId unconditionally.
		m_CreditorId = p;
	}

	/*
	 * Declarations for member variables.
	 */

	// %if DirectDebit.MandateId
	private String  m_MandateId = null;
	// %end
	// %if DirectDebit.CreditorId
	private String  m_CreditorId = null;
	// %end

	/**
	 * Converts the structure into a JSON tree node.
	 * 
	 * @return The resulting JSON tree node.
	 */
	public JsonNode toJsonNode() {
		// Both members are added unconditionally, even when null. This matches the constructor,
		// which reads both without checking.
		JsonNode dst = new JsonNode("DirectDebit");

		// %if DirectDebit.MandateId
		jsonAddChild(dst, "MandateId", m_MandateId);
		// %end
		// %if DirectDebit.CreditorId
		jsonAddChild(dst, "CreditorId", m_CreditorId);
		// %end

		return dst;
	}
}
