package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * Holds one sixml:TransactionInformation element as it was received: its attributes and children are kept unchanged
 * and written back as they came.
 */
public class TransactionInformation extends SixmlContainer {

	public TransactionInformation() {
		super();
	}

	public TransactionInformation(final TransactionInformation other) {
		super(other);
		m_Node = new XmlNode(other.m_Node);
	}

	public TransactionInformation(final XmlNode node) {
		super();
		m_Node = new XmlNode(node);
	}

	@Override
	public XmlNode toXmlNode() {
		return new XmlNode(m_Node);
	}

	private XmlNode m_Node = new XmlNode("sixml:TransactionInformation");
}
