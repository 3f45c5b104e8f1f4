package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * Amount held as an integer in the element text. Exponent is kept separately, and no scaling is
 * done here: <sixml:Amount Exponent="2">1250</sixml:Amount> keeps value 1250 and exponent 2.
 */
public class Amount extends SixmlContainer {
	/**
	 * @return the value
	 */
	public Long getValue() {
		return m_value;
	}

	/**
	 * @param value
	 *            the value to set
	 */
	public void setValue(Long value) {
		m_value = value;
	}

	/**
	 * @return the currency
	 */
	public String getCurrency() {
		return m_Currency;
	}

	/**
	 * @param currency
	 *            the currency to set
	 */
	public void setCurrency(String currency) {
		m_Currency = currency;
	}

	/**
	 * @return the exponent
	 */
	public Long getExponent() {
		return m_Exponent;
	}

	/**
	 * @param exponent
	 *            the exponent to set
	 */
	public void setExponent(Long exponent) {
		m_Exponent = exponent;
	}

	public Amount() {
	}

	/**
	 * 
	 * @param src
	 *            Source of object to be cloned
	 */
	public Amount(Amount src) {
		super(src);
		m_value = src.m_value;
		m_Currency = src.m_Currency;
		m_Exponent = src.m_Exponent;
	}

	/**
	 * 
	 * @param node
	 *            XML representation
	 */
	public Amount(XmlNode node) {
		super();
		// Empty text gives 0. Text that is not a plain long integer throws NumberFormatException,
		// and surrounding whitespace also fails because Long.parseLong does not trim.
		m_value = !node.getTextContent().isEmpty() ? Long.parseLong(node
				.getTextContent()) : 0L;
		if (xmlHasAttribute(node, "Currency")) {
			m_Currency = xmlGetAttribute(node, "Currency");
		}
		if (xmlHasAttribute(node, "Exponent")) {
			// An empty Exponent becomes 0 rather than null, so it is written back as "0". An
			// absent attribute stays null and is omitted.
			m_Exponent = !xmlGetAttribute(node, "Exponent").isEmpty() ? Long.parseLong(xmlGetAttribute(node,
							"Exponent")) : 0L;
		}
	}

	/**
	 * Implicit value
	 */
	private Long m_value = 0L;

	/**
	 * Optional attribute: currency code
	 */
	private String m_Currency = null;

	/**
	 * Optional attribute: number of decimal places
	 */
	private Long m_Exponent = null;

	/**
	 * 
	 * @return XML representation
	 */
	@Override
	public XmlNode toXmlNode() {
		XmlNode node = new XmlNode("sixml:Amount");
		// m_value is dereferenced unconditionally, so after setValue(null) this throws
		// NullPointerException.
		node.setTextContent(m_value.toString());
		if (m_Currency != null) {
			xmlSetAttribute(node, "Currency", m_Currency);
		}
		if (m_Exponent != null) {
			xmlSetAttribute(node, "Exponent", m_Exponent.toString());
		}
		return node;
	}
}
