package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * DCC information.
 */
public class Dcc extends SaferpayContainer {
	/**
	 * Constructor.
	 */
	public Dcc() {
	}
	
	/**
	 * Copy constructor.
	 */
	public Dcc(Dcc p) {
		super(p);
		// PayerAmount goes through its own copy constructor, so the source and the copy never
		// share one PayerAmount instance. A null source stays null.
		m_PayerAmount = p.m_PayerAmount != null ? new PayerAmount(p.m_PayerAmount) : null;
	}
	
	/**
	 * Constructor to read data from a JSON node.
	 * 
	 * @param src The source node.
	 */
	public Dcc(JsonNode src) {
		// PayerAmount is treated as required here and read without a presence check.
		m_PayerAmount = new PayerAmount(jsonGetChild(src, "PayerAmount"));
	}

	/**
	 * Returns DCC information.
	 */
	public PayerAmount getPayerAmount() {
		return m_PayerAmount;
	}

	/**
	 * Sets DCC information.
	 * 
	 * @param p The DCC information.
	 */
	public void setPayerAmount(PayerAmount p) {
		m_PayerAmount = p;
	}

	/*
	 * Declarations for member variables.
	 */

	// %if Dcc.PayerAmount
	private PayerAmount m_PayerAmount = null;
	// %end

	/**
	 * Converts the structure into a JSON tree node.
	 * 
	 * @return The resulting JSON tree node.
	 */
	public JsonNode toJsonNode() {
		JsonNode dst = new JsonNode("Dcc");

		// %if Dcc.PayerAmount
		jsonAddChild(dst, "PayerAmount", m_PayerAmount);
		// %end

		return dst;
	}
}
