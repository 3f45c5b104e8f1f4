/*
 * Holds one amount element with a currency and ten optional numeric attributes, and converts
 * between an XmlNode and fields in both directions. The XmlNode constructor reads the element text
 * and each attribute it finds. toXmlNode builds a new "sixml:AmountDcc" node from the fields, and
 * the copy constructor carries every field across. A field left null means its attribute is absent
 * and is skipped on output, so a parsed node written back keeps the same attribute set. Numeric
 * attributes that were present but empty come back as "0".
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

public class AmountDcc extends SixmlContainer {

	public AmountDcc() {
	}
	
	/**
	 * Copies each field by reference; Long and String are immutable, so after the copy either
	 * object's setters change only that object.
	 */
	public AmountDcc(final AmountDcc rhs) {
		super(rhs);
		this.m_value = rhs.m_value;
		this.m_Currency = rhs.m_Currency;
		this.m_Exponent = rhs.m_Exponent;
		this.m_Rate = rhs.m_Rate;
		this.m_RateExponent = rhs.m_RateExponent;
		this.m_Markup = rhs.m_Markup;
		this.m_MarkupExponent = rhs.m_MarkupExponent;
		this.m_RateRegulated = rhs.m_RateRegulated;
		this.m_RateExponentRegulated = rhs.m_RateExponentRegulated;
		this.m_MarkupRegulated = rhs.m_MarkupRegulated;
		this.m_MarkupExponentRegulated = rhs.m_MarkupExponentRegulated;
	}
	
	/**
	 * Empty element text gives a value of 0; otherwise the text must parse as a long, or
	 * Long.parseLong throws NumberFormatException. For example, text "1250" with Exponent="2" and
	 * Rate="" gives value 1250, exponent 2 and rate 0, while every absent attribute stays null.
	 */
	public AmountDcc(XmlNode xmlNode) {
		this.m_value = !xmlNode.getTextContent().isEmpty() ? Long.parseLong(xmlNode.getTextContent()) : 0l;
		// Currency is kept as raw text, so an empty attribute stays an empty string rather than
		// null, and toXmlNode still writes it back.
		if (xmlHasAttribute(xmlNode, "Currency")) this.m_Currency = xmlGetAttribute(xmlNode, "Currency");
		// Each numeric attribute below follows the same rule: present and empty gives 0, present
		// with digits is parsed, and absent leaves the field null.
		if (xmlHasAttribute(xmlNode, "Exponent")) this.m_Exponent = !xmlGetAttribute(xmlNode, "Exponent").isEmpty() ? Long.parseLong(xmlGetAttribute(xmlNode, "Exponent")) : 0l;
		if (xmlHasAttribute(xmlNode, "Rate")) this.m_Rate = !xmlGetAttribute(xmlNode, "Rate").isEmpty() ? Long.parseLong(xmlGetAttribute(xmlNode, "Rate")) : 0l;
		if (xmlHasAttribute(xmlNode, "RateExponent")) this.m_RateExponent = !xmlGetAttribute(xmlNode, "RateExponent").isEmpty() ? Long.parseLong(xmlGetAttribute(xmlNode, "RateExponent")) : 0l;
		if (xmlHasAttribute(xmlNode, "Markup")) this.m_Markup = !xmlGetAttribute(xmlNode, "Markup").isEmpty() ? Long.parseLong(xmlGetAttribute(xmlNode, "Markup")) : 0l;
		if (xmlHasAttribute(xmlNode, "MarkupExponent")) this.m_MarkupExponent = !xmlGetAttribute(xmlNode, "MarkupExponent").isEmpty() ? Long.parseLong(xmlGetAttribute(xmlNode, "MarkupExponent")) : 0l;
		if (xmlHasAttribute(xmlNode, "RateRegulated")) this.m_RateRegulated = !xmlGetAttribute(xmlNode, "RateRegulated").isEmpty() ? Long.parseLong(xmlGetAttribute(xmlNode, "RateRegulated")) : 0l;
		if (xmlHasAttribute(xmlNode, "RateExponentRegulated")) this.m_RateExponentRegulated = !xmlGetAttribute(xmlNode, "RateExponentRegulated").isEmpty() ? Long.parseLong(xmlGetAttribute(xmlNode, "RateExponentRegulated")) : 0l;
		if (xmlHasAttribute(xmlNode, "MarkupRegulated")) this.m_MarkupRegulated = !xmlGetAttribute(xmlNode, "MarkupRegulated").isEmpty() ? Long.parseLong(xmlGetAttribute(xmlNode, "MarkupRegulated")) : 0l;
		if (xmlHasAttribute(xmlNode, "MarkupExponentRegulated")) this.m_MarkupExponentRegulated = !xmlGetAttribute(xmlNode, "MarkupExponentRegulated").isEmpty() ? Long.parseLong(xmlGetAttribute(xmlNode, "MarkupExponentRegulated")) : 0l;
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
	public Long getRate() {
		return this.m_Rate;
	}
	public void setRate(final Long val) {
		this.m_Rate = val;
	}
	public Long getRateExponent() {
		return this.m_RateExponent;
	}
	public void setRateExponent(final Long val) {
		this.m_RateExponent = val;
	}
	public Long getMarkup() {
		return this.m_Markup;
	}
	public void setMarkup(final Long val) {
		this.m_Markup = val;
	}
	public Long getMarkupExponent() {
		return this.m_MarkupExponent;
	}
	public void setMarkupExponent(final Long val) {
		this.m_MarkupExponent = val;
	}
	public Long getRateRegulated() {
		return this.m_RateRegulated;
	}
	public void setRateRegulated(final Long val) {
		this.m_RateRegulated = val;
	}
	public Long getRateExponentRegulated() {
		return this.m_RateExponentRegulated;
	}
	public void setRateExponentRegulated(final Long val) {
		this.m_RateExponentRegulated = val;
	}
	public Long getMarkupRegulated() {
		return this.m_MarkupRegulated;
	}
	public void setMarkupRegulated(final Long val) {
		this.m_MarkupRegulated = val;
	}
	public Long getMarkupExponentRegulated() {
		return this.m_MarkupExponentRegulated;
	}
	public void setMarkupExponentRegulated(final Long val) {
		this.m_MarkupExponentRegulated = val;
	}

	/**
	 * The value starts at 0 rather than null because toXmlNode always writes it as the element
	 * text.
	 */
	private Long m_value = 0l;
	/**
	 * The attribute fields start null, so a new instance writes no attributes until a setter gives
	 * them a value.
	 */
	private String m_Currency = null;
	private Long m_Exponent = null;
	private Long m_Rate = null;
	private Long m_RateExponent = null;
	private Long m_Markup = null;
	private Long m_MarkupExponent = null;
	private Long m_RateRegulated = null;
	private Long m_RateExponentRegulated = null;
	private Long m_MarkupRegulated = null;
	private Long m_MarkupExponentRegulated = null;

	/**
	 * Builds a fresh node on each call, so changes to the returned node do not reach this object.
	 */
	@Override
	public XmlNode toXmlNode() {
		final XmlNode xmlNode = new XmlNode("sixml:AmountDcc");
		xmlNode.setTextContent(m_value.toString());
		// Each attribute is written only when its field is non-null; passing null to a setter
		// removes that attribute from the next output.
		if (m_Currency != null) xmlSetAttribute(xmlNode, "Currency", m_Currency);
		if (m_Exponent != null) xmlSetAttribute(xmlNode, "Exponent", m_Exponent.toString());
		if (m_Rate != null) xmlSetAttribute(xmlNode, "Rate", m_Rate.toString());
		if (m_RateExponent != null) xmlSetAttribute(xmlNode, "RateExponent", m_RateExponent.toString());
		if (m_Markup != null) xmlSetAttribute(xmlNode, "Markup", m_Markup.toString());
		if (m_MarkupExponent != null) xmlSetAttribute(xmlNode, "MarkupExponent", m_MarkupExponent.toString());
		if (m_RateRegulated != null) xmlSetAttribute(xmlNode, "RateRegulated", m_RateRegulated.toString());
		if (m_RateExponentRegulated != null) xmlSetAttribute(xmlNode, "RateExponentRegulated", m_RateExponentRegulated.toString());
		if (m_MarkupRegulated != null) xmlSetAttribute(xmlNode, "MarkupRegulated", m_MarkupRegulated.toString());
		if (m_MarkupExponentRegulated != null) xmlSetAttribute(xmlNode, "MarkupExponentRegulated", m_MarkupExponentRegulated.toString());
		return xmlNode;
	}

};
