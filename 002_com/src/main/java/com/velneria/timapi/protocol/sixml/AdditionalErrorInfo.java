package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * Error detail whose value is the element text, with an optional type attribute.
 */
public class AdditionalErrorInfo extends SixmlContainer {
	public String getValue() {
		return m_value;
	}

	public void setValue(String value) {
		m_value = value;
	}

	/**
	 * @return the additionalErrorInfoType
	 */
	public String getAdditionalErrorInfoType() {
		return m_AdditionalErrorInfoType;
	}

	/**
	 * @param additionalErrorInfoType
	 *            the additionalErrorInfoType to set
	 */
	public void setAdditionalErrorInfoType(String additionalErrorInfoType) {
		m_AdditionalErrorInfoType = additionalErrorInfoType;
	}

	public AdditionalErrorInfo() {
	}

	/**
	 * 
	 * @param src
	 *            Source of object to be cloned
	 */
	public AdditionalErrorInfo(AdditionalErrorInfo src) {
		super(src);
		m_value = src.m_value;
		m_AdditionalErrorInfoType = src.m_AdditionalErrorInfoType;
	}

	/**
	 * 
	 * @param node
	 *            XML representation
	 */
	public AdditionalErrorInfo(XmlNode node) {
		super();
		// The element text becomes the value. Only the attribute is optional.
		m_value = node.getTextContent();
		// Without the attribute, the type stays null and toXmlNode leaves it out, so absence
		// survives a round trip.
		if (xmlHasAttribute(node, "AdditionalErrorInfoType")) {
			m_AdditionalErrorInfoType = xmlGetAttribute(node,
					"AdditionalErrorInfoType");
		}
	}

	/**
	 * implicit value
	 */
	private String m_value = "";

	/**
	 * type of the additional error information
	 */
	private String m_AdditionalErrorInfoType = null;

	/**
	 * 
	 * @return XML representation
	 */
	@Override
	public XmlNode toXmlNode() {
		XmlNode node = new XmlNode("sixml:AdditionalErrorInfo");
		// The value is always written. Its default is an empty string, not null.
		node.setTextContent(m_value);
		if (m_AdditionalErrorInfoType != null) {
			xmlSetAttribute(node, "AdditionalErrorInfoType",
					m_AdditionalErrorInfoType);
		}
		return node;
	}
}
