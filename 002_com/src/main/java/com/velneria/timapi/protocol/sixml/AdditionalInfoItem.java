package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * Info item holding a text value plus an optional numeric text code.
 */
public class AdditionalInfoItem extends SixmlContainer {
	public String getValue() {
		return m_value;
	}

	public void setValue(String value) {
		m_value = value;
	}

	/**
	 * @return the itemTextcode
	 */
	public Long getItemTextcode() {
		return m_ItemTextcode;
	}

	/**
	 * @param itemTextcode
	 *            the itemTextcode to set
	 */
	public void setItemTextcode(Long itemTextcode) {
		m_ItemTextcode = itemTextcode;
	}

	public AdditionalInfoItem() {
	}

	/**
	 * 
	 * @param src
	 *            Source of object to be cloned
	 */
	public AdditionalInfoItem(AdditionalInfoItem src) {
		super(src);
		m_value = src.m_value;
		m_ItemTextcode = src.m_ItemTextcode;
	}

	/**
	 * 
	 * @param node
	 *            XML representation
	 */
	public AdditionalInfoItem(XmlNode node) {
		super();
		m_value = node.getTextContent();
		if (xmlHasAttribute(node, "ItemTextcode")) {
			// An empty ItemTextcode attribute becomes 0, not null, so toXmlNode writes it back as
			// "0". A non-numeric value throws NumberFormatException. An absent attribute keeps
			// null and is omitted.
			m_ItemTextcode = !xmlGetAttribute(node,
					"ItemTextcode").isEmpty() ? Long.parseLong(xmlGetAttribute(node,
							"ItemTextcode")) : 0L;
		}
	}

	/**
	 * implicit value
	 */
	private String m_value = "";

	/**
	 * optional textcode for item
	 */
	private Long m_ItemTextcode = null;

	/**
	 * 
	 * @return XML representation
	 */
	@Override
	public XmlNode toXmlNode() {
		XmlNode node = new XmlNode("sixml:AdditionalInfoItem");
		node.setTextContent(m_value);
		if (m_ItemTextcode != null) {
			xmlSetAttribute(node, "ItemTextcode", m_ItemTextcode.toString());
		}
		return node;
	}
}
