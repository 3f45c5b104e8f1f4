package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

public class AmountDiscount extends SixmlContainer {

	public AmountDiscount() {
	}
	
	public AmountDiscount(final AmountDiscount rhs) {
		super(rhs);
		this.m_value = rhs.m_value;
		this.m_Currency = rhs.m_Currency;
		this.m_Exponent = rhs.m_Exponent;
		this.m_DiscountId = rhs.m_DiscountId;
	}
	
	/**
	 * Empty text yields 0, and non-numeric text throws NumberFormatException. An empty Exponent
	 * attribute yields 0, while an absent one leaves the field null.
	 */
	public AmountDiscount(XmlNode xmlNode) {
		this.m_value = !xmlNode.getTextContent().isEmpty() ? Long.parseLong(xmlNode.getTextContent()) : 0l;
		if (xmlHasAttribute(xmlNode, "Currency")) this.m_Currency = xmlGetAttribute(xmlNode, "Currency");
		if (xmlHasAttribute(xmlNode, "Exponent")) this.m_Exponent = !xmlGetAttribute(xmlNode, "Exponent").isEmpty() ? Long.parseLong(xmlGetAttribute(xmlNode, "Exponent")) : 0l;
		// DiscountId, like Currency, is stored as raw text, so an empty attribute is kept as ""
		// and written back by toXmlNode.
		if (xmlHasAttribute(xmlNode, "DiscountId")) this.m_DiscountId = xmlGetAttribute(xmlNode, "DiscountId");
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
	public String getDiscountId() {
		return this.m_DiscountId;
	}
	public void setDiscountId(final String val) {
		this.m_DiscountId = val;
	}

	private Long m_value = 0l;
	private String m_Currency = null;
	private Long m_Exponent = null;
	private String m_DiscountId = null;

	@Override
	public XmlNode toXmlNode() {
		final XmlNode xmlNode = new XmlNode("sixml:AmountDiscount");
		xmlNode.setTextContent(m_value.toString());
		if (m_Currency != null) xmlSetAttribute(xmlNode, "Currency", m_Currency);
		if (m_Exponent != null) xmlSetAttribute(xmlNode, "Exponent", m_Exponent.toString());
		if (m_DiscountId != null) xmlSetAttribute(xmlNode, "DiscountId", m_DiscountId);
		return xmlNode;
	}

};
