package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Structure details about the installment payment scheme.
 */
public class Installment extends SaferpayContainer {
	/**
	 * Constructor.
	 */
	public Installment() {
	}
	
	/**
	 * Copy constructor.
	 */
	public Installment(Installment p) {
		super(p);
		m_Initial = p.m_Initial;
	}
	
	/**
	 * Constructor to read data from a JSON node.
	 * 
	 * @param src The source node.
	 */
	public Installment(JsonNode src) {
		// Initial is required. The value must be a Boolean, or the cast throws ClassCastException,
		// and a null value throws NullPointerException at booleanValue().
		m_Initial = ((Boolean)jsonGetChild(src, "Initial").getValue()).booleanValue();
	}

	/**
	 * Returns whether the installment payment is 'Initial installment'.
	 */
	public Boolean getInitial() {
		return m_Initial;
	}

	/**
	 * Sets whether the installment payment is 'Initial installment'.
	 * 
	 * @param p Whether the installment payment is 'Initial installment'.
	 */
	public void setInitial(Boolean p) {
		m_Initial = p;
	}

	/*
	 * Declarations for member variables.
	 */

	// %if Installment.Initial
	private Boolean m_Initial = null;
	// %end

	/**
	 * Converts the structure into a JSON tree node.
	 * 
	 * @return The resulting JSON tree node.
	 */
	public JsonNode toJsonNode() {
		// Initial is added unconditionally, including when the member is still null from the
		// no-arg constructor.
		JsonNode dst = new JsonNode("Installment");

		// %if Installment.Initial
		jsonAddChild(dst, "Initial", m_Initial);
		// %end

		return dst;
	}
}
