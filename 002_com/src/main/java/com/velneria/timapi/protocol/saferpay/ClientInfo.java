package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Structure for browser data.
 */
public class ClientInfo extends SaferpayContainer {
	/**
	 * Constructor.
	 */
	public ClientInfo() {
	}
	
	/**
	 * Copy constructor.
	 */
	public ClientInfo(ClientInfo p) {
		// Both fields are immutable Strings, so sharing the references still gives an independent
		// copy.
		super(p);
		m_ShopInfo = p.m_ShopInfo;
		m_OsInfo = p.m_OsInfo;
	}
	
	/**
	 * Constructor to read data from a JSON node.
	 * 
	 * @param src The source node.
	 */
	public ClientInfo(JsonNode src) {
		// Both fields are optional when read and when written. A missing child stays null and
		// toJsonNode omits null members, so a round trip keeps the field absent.
		if (jsonHasChild(src, "ShopInfo"))
			m_ShopInfo = (String)jsonGetChild(src, "ShopInfo").getValue();
		if (jsonHasChild(src, "OsInfo"))
			m_OsInfo = (String)jsonGetChild(src, "OsInfo").getValue();
	}

	/**
	 * Returns additional client data (e.g. shop data).
	 */
	public String getShopInfo() {
		return m_ShopInfo;
	}

	/**
	 * Sets additional client data (e.g. shop data).
	 * 
	 * @param p The additional client data.
	 */
	public void setShopInfo(String p) {
		m_ShopInfo = p;
	}

	/**
	 * Returns OS data.
	 */
	public String getOsInfo() {
		return m_OsInfo;
	}

	/**
	 * Sets OS data.
	 * 
	 * @param p The OS data.
	 */
	public void setOsInfo(String p) {
		m_OsInfo = p;
	}

	/*
	 * Declarations for member variables.
	 */

	// %if ClientInfo.ShopInfo
	private String  m_ShopInfo = null;
	// %end
	// %if ClientInfo.OsInfo
	private String  m_OsInfo = null;
	// %end

	/**
	 * Converts the structure into a JSON tree node.
	 * 
	 * @return The resulting JSON tree node.
	 */
	public JsonNode toJsonNode() {
		JsonNode dst = new JsonNode("ClientInfo");

		// %if ClientInfo.ShopInfo
		if (m_ShopInfo != null)
			jsonAddChild(dst, "ShopInfo", m_ShopInfo);
		// %end
		// %if ClientInfo.OsInfo
		if (m_OsInfo != null)
			jsonAddChild(dst, "OsInfo", m_OsInfo);
		// %end

		return dst;
	}
}
