/*
 * Holds the ResourceInformation element: a Reason attribute, an optional CardData child and an
 * InputValue child read as text. Parsing from an XmlNode fills only what the node contains, and
 * the copy constructor duplicates another instance. toXmlNode writes a sixml:ResourceInformation
 * node with just the non-null fields.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

public class ResourceInformation extends SixmlContainer {

	public ResourceInformation() {
	}

	public ResourceInformation(ResourceInformation other) {
		super(other);
		m_Reason = other.m_Reason;
		// CardData is rebuilt through its own copy constructor, so the copy holds a separate
		// CardData object. The two strings are immutable and are shared.
		m_CardData = (other.m_CardData != null) ? new CardData(other.m_CardData) : null;
		m_InputValue = other.m_InputValue;
	}

	public ResourceInformation(XmlNode node) {
		if (xmlHasAttribute(node, "Reason")) {
			m_Reason = xmlGetAttribute(node, "Reason");
		}
		if (xmlHasChild(node, "sixml:CardData")) {
			m_CardData = new CardData(xmlGetChild(node, "sixml:CardData"));
		}
		if (xmlHasChild(node, "sixml:InputValue")) {
			m_InputValue = xmlGetChild(node, "sixml:InputValue").getTextContent();
		}
	}

	@Override
	public XmlNode toXmlNode() {
		XmlNode node = new XmlNode("sixml:ResourceInformation");
		if (m_Reason != null) {
			xmlSetAttribute(node, "Reason", m_Reason);
		}
		if (m_CardData != null) {
			xmlAddChild(node, "sixml:CardData", m_CardData);
		}
		if (m_InputValue != null) {
			xmlAddChild(node, "sixml:InputValue", m_InputValue);
		}
		return node;
	}

	public String getReason() {
		return m_Reason;
	}

	public void setReason(String value) {
		m_Reason = value;
	}

	public CardData getCardData() {
		return m_CardData;
	}

	public void setCardData(CardData value) {
		m_CardData = value;
	}

	public String getInputValue() {
		return m_InputValue;
	}

	public void setInputValue(String value) {
		m_InputValue = value;
	}

	private String m_Reason = null;
	private CardData m_CardData = null;
	private String m_InputValue = null;
}
