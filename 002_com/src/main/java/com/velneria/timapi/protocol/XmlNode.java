package com.velneria.timapi.protocol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One element of an XML document: its name, attributes in the order they were set, child
 * elements and text content (empty, never null).
 */
public class XmlNode {

	private final String name;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private final List<XmlNode> children = new ArrayList<XmlNode>();
	private String textContent = "";

	public XmlNode(String name) {
		this.name = name;
	}

	/**
	 * Deep copy: attributes and children are copied too.
	 */
	public XmlNode(XmlNode other) {
		this.name = other.name;
		this.attributes.putAll(other.attributes);
		for (XmlNode child : other.children) {
			this.children.add(new XmlNode(child));
		}
		this.textContent = other.textContent;
	}

	public String getName() {
		return name;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public List<XmlNode> getChildren() {
		return children;
	}

	public String getTextContent() {
		return textContent;
	}

	public void setTextContent(String textContent) {
		this.textContent = textContent == null ? "" : textContent;
	}
}
