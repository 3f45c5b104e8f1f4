package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Map E-Mail fields to Saferpay to allow Saferpay send notifications.
 */
public class Notification extends SaferpayContainer {
	/**
	 * Constructor.
	 */
	public Notification() {
	}
	
	/**
	 * Copy constructor.
	 */
	public Notification(Notification p) {
		// All three fields are immutable Strings, so copying the references gives an independent
		// copy.
		super(p);
		m_MerchantEmail = p.m_MerchantEmail;
		m_PayerEmail = p.m_PayerEmail;
		m_NotifyUrl = p.m_NotifyUrl;
	}
	
	/**
	 * Constructor to read data from a JSON node.
	 * 
	 * @param src The source node.
	 */
	public Notification(JsonNode src) {
		// All three children are optional. Each member stays null when its child is absent.
		if (jsonHasChild(src, "MerchantEmail"))
			m_MerchantEmail = (String)jsonGetChild(src, "MerchantEmail").getValue();
		if (jsonHasChild(src, "PayerEmail"))
			m_PayerEmail = (String)jsonGetChild(src, "PayerEmail").getValue();
		// Stored as a plain string. No URL parsing or validation happens here.
		if (jsonHasChild(src, "NotifyUrl"))
			m_NotifyUrl = (String)jsonGetChild(src, "NotifyUrl").getValue();
	}

	/**
	 * Returns the recipient which is notified about events concerning the
	 * transaction.
	 */
	public String getMerchantEmail() {
		return m_MerchantEmail;
	}

	/**
	 * Sets the recipient which is notified about events concerning the
	 * transaction.
	 * 
	 * @param p The recipient which is notified about events concerning the
	 *            transaction.
	 */
	public void setMerchantEmail(String p) {
		// Accepts null, which removes MerchantEmail from the JSON output.
		m_MerchantEmail = p;
	}

	/**
	 * Returns the recipient which is notified about events concerning the
	 * transaction.
	 */
	public String getPayerEmail() {
		return m_PayerEmail;
	}

	/**
	 * Sets the recipient which is notified about events concerning the
	 * transaction.
	 * 
	 * @param p The recipient which is notified about events concerning the
	 *            transaction.
	 */
	public void setPayerEmail(String p) {
		// Accepts null, which removes PayerEmail from the JSON output.
		m_PayerEmail = p;
	}

	/**
	 * Returns the url called by Saferpay after a transaction to notify the merchant. 
	 */
	public String getNotifyUrl() {
		return m_NotifyUrl;
	}

	/**
	 * Sets the url called by Saferpay after a transaction to notify the merchant. 
	 * 
	 * @param p The url called by Saferpay after a transaction to notify the merchant. 
	 */
	public void setNotifyUrl(String p) {
		// Accepts null, which removes NotifyUrl from the JSON output.
		m_NotifyUrl = p;
	}

	/*
	 * Declarations for member variables.
	 */

	// %if Notification.MerchantEmail
	private String  m_MerchantEmail = null;
	// %end
	// %if Notification.PayerEmail
	private String  m_PayerEmail = null;
	// %end
	// %if Notification.NotifyUrl
	private String  m_NotifyUrl = null;
	// %end

	/**
	 * Converts the structure into a JSON tree node.
	 * 
	 * @return The resulting JSON tree node.
	 */
	public JsonNode toJsonNode() {
		// Each member is written only when non-null, so an empty Notification gives an empty
		// "Notification" node.
		JsonNode dst = new JsonNode("Notification");

		// %if Notification.MerchantEmail
		if (m_MerchantEmail != null)
			jsonAddChild(dst, "MerchantEmail", m_MerchantEmail);
		// %end
		// %if Notification.PayerEmail
		if (m_PayerEmail != null)
			jsonAddChild(dst, "PayerEmail", m_PayerEmail);
		// %end
		// %if Notification.NotifyUrl
		if (m_NotifyUrl != null)
			jsonAddChild(dst, "NotifyUrl", m_NotifyUrl);
		// %end

		return dst;
	}
}
