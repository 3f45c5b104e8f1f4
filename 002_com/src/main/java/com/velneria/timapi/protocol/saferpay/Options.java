package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Structure for storing options.
 */
public class Options extends SaferpayContainer {
	/**
	 * Constructor.
	 */
	public Options() {
	}
	
	/**
	 * Copy constructor.
	 */
	public Options(Options p) {
		super(p);
		m_PreAuth = p.m_PreAuth;
	}
	
	/**
	 * Constructor to read data from a JSON node.
	 * 
	 * @param src The source node.
	 */
	public Options(JsonNode src) {
		// PreAuth is optional. When present, the value must be a Boolean or the cast throws
		// ClassCastException. When absent, the member stays null, which is distinct from false.
		if (jsonHasChild(src, "PreAuth"))
			m_PreAuth = ((Boolean)jsonGetChild(src, "PreAuth").getValue()).booleanValue();
	}

	/**
	 * Returns whether a pre-authorization is requested.
	 */
	public Boolean getPreAuth() {
		return m_PreAuth;
	}

	/**
	 * Sets whether a pre-authorization is requested.
	 * 
	 * @param p Whether a pre-authorization is requested.
	 */
	public void setPreAuth(Boolean p) {
		m_PreAuth = p;
	}

	/*
	 * Declarations for member variables.
	 */

	// %if Options.PreAuth
	private Boolean m_PreAuth = null;
	// %end

	/**
	 * Converts the structure into a JSON tree node.
	 * 
	 * @return The resulting JSON tree node.
	 */
	public JsonNode toJsonNode() {
		// Null is skipped but false is written, so "not set" and false produce different JSON.
		JsonNode dst = new JsonNode("Options");

		// %if Options.PreAuth
		if (m_PreAuth != null)
			jsonAddChild(dst, "PreAuth", m_PreAuth);
		// %end

		return dst;
	}
}
