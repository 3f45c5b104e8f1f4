/*
 * Holds one ResourceParameter element whose text content is the value and whose optional
 * ResourceParameterType attribute gives its type. It is read from and written to an XmlNode.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

public class ResourceParameter extends SixmlContainer {

	public ResourceParameter() {
	}

	public ResourceParameter(ResourceParameter other) {
		super(other);
		m_value = other.m_value;
		m_ResourceParameterType = other.m_ResourceParameterType;
	}

	public ResourceParameter(XmlNode node) {
		m_value = node.getTextContent();
		if (xmlHasAttribute(node, "ResourceParameterType")) {
			m_ResourceParameterType = xmlGetAttribute(node, "ResourceParameterType");
		}
	}

	@Override
	public XmlNode toXmlNode() {
		XmlNode node = new XmlNode("sixml:ResourceParameter");
		// The text is set even when it is empty, unlike the attribute below. This is because
		// m_value starts as "" and the XML constructor always takes the node's text.
		node.setTextContent(m_value);
		if (m_ResourceParameterType != null) {
			xmlSetAttribute(node, "ResourceParameterType", m_ResourceParameterType);
		}
		return node;
	}

	public String getValue() {
		return m_value;
	}

	public void setValue(String value) {
		m_value = value;
	}

	public String getResourceParameterType() {
		return m_ResourceParameterType;
	}

	public void setResourceParameterType(String value) {
		m_ResourceParameterType = value;
	}

	private String m_value = "";
	private String m_ResourceParameterType = null;
}
