package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * Holds one sixml:WatermarkItemList element as it was received: its attributes and children are kept unchanged
 * and written back as they came.
 */
public class WatermarkItemList extends SixmlContainer {

	public WatermarkItemList() {
		super();
	}

	public WatermarkItemList(final WatermarkItemList other) {
		super(other);
		m_Node = new XmlNode(other.m_Node);
	}

	public WatermarkItemList(final XmlNode node) {
		super();
		m_Node = new XmlNode(node);
	}

	@Override
	public XmlNode toXmlNode() {
		return new XmlNode(m_Node);
	}

	private XmlNode m_Node = new XmlNode("sixml:WatermarkItemList");
}
