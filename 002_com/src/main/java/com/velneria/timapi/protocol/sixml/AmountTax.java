package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

public class AmountTax extends SixmlContainer {

	public AmountTax() {
	}
	
	public AmountTax(final AmountTax rhs) {
		super(rhs);
		this.m_value = rhs.m_value;
		this.m_Currency = rhs.m_Currency;
		this.m_Exponent = rhs.m_Exponent;
	}
	
	/**
	 * Empty element text gives 0, and non-numeric text throws NumberFormatException. A present but
	 * empty Exponent becomes 0, whereas a missing one remains null.
	 */
	public AmountTax(XmlNode xmlNode) {
		this.m_value = !xmlNode.getTextContent().isEmpty() ? Long.parseLong(xmlNode.getTextContent()) : 0l;
		if (xmlHasAttribute(xmlNode, "Currency")) this.m_Currency = xmlGetAttribute(xmlNode, "Currency");
		if (xmlHasAttribute(xmlNode, "Exponent")) this.m_Exponent = !xmlGetAttribute(xmlNode, "Exponent").isEmpty() ? Long.parseLong(xmlGetAttribute(xmlNode, "Exponent")) : 0l;
	}

	public Long getValue() {
		return this.m_value;
	}
	public void setValue(final Long val) {
		this.m_value = val;
	}
	public String getCurrency() {
		return this.m_Currency;
	}
	public void setCurrency(final String val) {
		this.m_Currency = val;
	}
	public Long getExponent() {
		return this.m_Exponent;
	}
	public void setExponent(final Long val) {
		this.m_Exponent = val;
	}

	private Long m_value = 0l;
	private String m_Currency = null;
	private Long m_Exponent = null;

	@Override
	public XmlNode toXmlNode() {
		final XmlNode xmlNode = new XmlNode("sixml:AmountTax");
		xmlNode.setTextContent(m_value.toString());
		// The null checks keep a missing attribute missing when a parsed node is written back.
		if (m_Currency != null) xmlSetAttribute(xmlNode, "Currency", m_Currency);
		if (m_Exponent != null) xmlSetAttribute(xmlNode, "Exponent", m_Exponent.toString());
		return xmlNode;
	}

};
