package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * Holds one sixml:CustomerData element as it was received: its attributes and children are kept unchanged
 * and written back as they came.
 */
public class CustomerData extends SixmlContainer {

	public CustomerData() {
		super();
	}

	public CustomerData(final CustomerData other) {
		super(other);
		m_Node = new XmlNode(other.m_Node);
	}

	public CustomerData(final XmlNode node) {
		super();
		m_Node = new XmlNode(node);
	}

	@Override
	public XmlNode toXmlNode() {
		return new XmlNode(m_Node);
	}

	private XmlNode m_Node = new XmlNode("sixml:CustomerData");
}
