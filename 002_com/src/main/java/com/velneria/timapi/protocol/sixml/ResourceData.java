/*
 * Holds the ResourceData element of a SIXML message: a numeric resource id and timeout, a theme
 * attribute, a Language child read as text, and an optional PlaceholderItemList. An instance can
 * be built empty, copied from another instance, or parsed from an XmlNode, and toXmlNode turns it
 * back into a sixml:ResourceData node. Every field starts as null and stays null when its
 * attribute or child is missing, so only values that were set are written out.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

public class ResourceData extends SixmlContainer {

	public ResourceData() {
	}

	/**
	 * Copies field by field. The placeholder list is rebuilt through the PlaceholderItemList copy
	 * constructor, so the copy holds its own list object. The numbers and strings are immutable,
	 * so they are shared.
	 */
	public ResourceData(ResourceData other) {
		super(other);
		m_ResourceId = other.m_ResourceId;
		m_Timeout = other.m_Timeout;
		m_Theme = other.m_Theme;
		m_Language = other.m_Language;
		m_PlaceholderItemList = (other.m_PlaceholderItemList != null) ? new PlaceholderItemList(other.m_PlaceholderItemList) : null;
	}

	public ResourceData(XmlNode node) {
		if (xmlHasAttribute(node, "ResourceId")) {
			// An empty ResourceId attribute becomes 0 rather than null, so ResourceId="" is read
			// as 0 and later written back as "0". Non-numeric text makes Integer.parseInt throw
			// NumberFormatException.
			m_ResourceId = !xmlGetAttribute(node, "ResourceId").isEmpty() ? Integer.parseInt(xmlGetAttribute(node, "ResourceId")) : 0;
		}
		if (xmlHasAttribute(node, "Timeout")) {
			m_Timeout = !xmlGetAttribute(node, "Timeout").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "Timeout")) : 0;
		}
		if (xmlHasAttribute(node, "Theme")) {
			m_Theme = xmlGetAttribute(node, "Theme");
		}
		if (xmlHasChild(node, "sixml:Language")) {
			m_Language = xmlGetChild(node, "sixml:Language").getTextContent();
		}
		if (xmlHasChild(node, "sixml:PlaceholderItemList")) {
			m_PlaceholderItemList = new PlaceholderItemList(xmlGetChild(node, "sixml:PlaceholderItemList"));
		}
	}

	@Override
	public XmlNode toXmlNode() {
		XmlNode node = new XmlNode("sixml:ResourceData");
		if (m_ResourceId != null) {
			xmlSetAttribute(node, "ResourceId", m_ResourceId.toString());
		}
		if (m_Timeout != null) {
			xmlSetAttribute(node, "Timeout", m_Timeout.toString());
		}
		if (m_Theme != null) {
			xmlSetAttribute(node, "Theme", m_Theme);
		}
		if (m_Language != null) {
			xmlAddChild(node, "sixml:Language", m_Language);
		}
		if (m_PlaceholderItemList != null) {
			xmlAddChild(node, "sixml:PlaceholderItemList", m_PlaceholderItemList);
		}
		return node;
	}

	public Integer getResourceId() {
		return m_ResourceId;
	}

	public void setResourceId(Integer value) {
		m_ResourceId = value;
	}

	public Long getTimeout() {
		return m_Timeout;
	}

	public void setTimeout(Long value) {
		m_Timeout = value;
	}

	public String getTheme() {
		return m_Theme;
	}

	public void setTheme(String value) {
		m_Theme = value;
	}

	public String getLanguage() {
		return m_Language;
	}

	public void setLanguage(String value) {
		m_Language = value;
	}

	public PlaceholderItemList getPlaceholderItemList() {
		return m_PlaceholderItemList;
	}

	public void setPlaceholderItemList(PlaceholderItemList value) {
		m_PlaceholderItemList = value;
	}

	private Integer m_ResourceId = null;
	private Long m_Timeout = null;
	private String m_Theme = null;
	private String m_Language = null;
	private PlaceholderItemList m_PlaceholderItemList = null;
}
