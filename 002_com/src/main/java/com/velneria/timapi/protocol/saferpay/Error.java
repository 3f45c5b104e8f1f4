package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Structure for error data.
 */
public class Error extends SaferpayContainer {
	/**
	 * Constructor.
	 */
	public Error() {
	}
	
	/**
	 * Copy constructor.
	 */
	public Error(Error p) {
		// Both fields are immutable Strings, so copying the references gives an independent copy.
		super(p);
		m_ErrorName = p.m_ErrorName;
		m_ErrorMessage = p.m_ErrorMessage;
	}
	
	/**
	 * Constructor to read data from a JSON node.
	 * 
	 * @param src The source node.
	 */
	public Error(JsonNode src) {
		// Both children are optional. Either or both may be missing and stay null.
		if (jsonHasChild(src, "ErrorName"))
			m_ErrorName = (String)jsonGetChild(src, "ErrorName").getValue();
		if (jsonHasChild(src, "ErrorMessage"))
			m_ErrorMessage = (String)jsonGetChild(src, "ErrorMessage").getValue();
	}

	/**
	 * Returns the short error name.
	 */
	public String getErrorName() {
		return m_ErrorName;
	}

	/**
	 * Sets the short error name.
	 * 
	 * @param p The short error name.
	 */
	public void setErrorName(String p) {
		m_ErrorName = p;
	}

	/**
	 * Returns the detailed error message.
	 */
	public String getErrorMessage() {
		return m_ErrorMessage;
	}

	/**
	 * Sets the detailed error message.
	 * 
	 * @param p The detailed error message.
	 */
	public void setErrorMessage(String p) {
		m_ErrorMessage = p;
	}

	/*
	 * Declarations for member variables.
	 */

	// %if Error.ErrorName
	private String  m_ErrorName = null;
	// %end
	// %if Error.ErrorMessage
	private String  m_ErrorMessage = null;
	// %end

	/**
	 * Converts the structure into a JSON tree node.
	 * 
	 * @return The resulting JSON tree node.
	 */
	public JsonNode toJsonNode() {
		// Null members are skipped, so an Error with neither field set serializes to an empty
		// "Error" node.
		JsonNode dst = new JsonNode("Error");

		// %if Error.ErrorName
		if (m_ErrorName != null)
			jsonAddChild(dst, "ErrorName", m_ErrorName);
		// %end
		// %if Error.ErrorMessage
		if (m_ErrorMessage != null)
			jsonAddChild(dst, "ErrorMessage", m_ErrorMessage);
		// %end

		return dst;
	}
}
