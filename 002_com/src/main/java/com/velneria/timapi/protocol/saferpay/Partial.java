package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Shows partial reversal.
 */
public class Partial extends SaferpayContainer {
	/**
	 * Constructor.
	 */
	public Partial() {
	}
	
	/**
	 * Copy constructor.
	 */
	public Partial(Partial p) {
		super(p);
		m_Type = p.m_Type;
		m_OrderPartId = p.m_OrderPartId;
	}
	
	/**
	 * Constructor to read data from a JSON node.
	 * 
	 * @param src The source node.
	 */
	public Partial(JsonNode src) {
		// Type and OrderPartId are both required and read without a presence check.
		m_Type = (String)jsonGetChild(src, "Type").getValue();
		m_OrderPartId = (String)jsonGetChild(src, "OrderPartId").getValue();
	}

	/**
	 * PARTIAL or FULL.
	 */
	public String getType() {
		return m_Type;
	}

	/**
	 * PARTIAL or FULL.
	 * 
	 * @param p PARTIAL or FULL.
	 */
	public void setType(String p) {
		// The value is not restricted to PARTIAL or FULL, and null is accepted.
		m_Type = p;
	}

	/**
	 * Name of the subpart.
	 */
	public String getOrderPartId() {
		return m_OrderPartId;
	}

	/**
	 * Name of the subpart.
	 * 
	 * @param p Name of the subpart.
	 */
	public void setOrderPartId(String p) {
		m_OrderPartId = p;
	}

	/*
	 * Declarations for member variables.
	 */

	// %if Partial.Type
	private String  m_Type = null;
	// %end
	// %if Partial.OrderPartId
	private String  m_OrderPartId = null;
	// %end

	/**
	 * Converts the structure into a JSON tree node.
	 * 
	 * @return The resulting JSON tree node.
	 */
	public JsonNode toJsonNode() {
		// Both members are added unconditionally, even when null. This mirrors the constructor,
		// which requires both.
		JsonNode dst = new JsonNode("Partial");

		// %if Partial.Type
		jsonAddChild(dst, "Type", m_Type);
		// %end
		// %if Partial.OrderPartId
		jsonAddChild(dst, "OrderPartId", m_OrderPartId);
		// %end

		return dst;
	}
}
