/*
 * Holds an ordered list of allowed application names as plain strings and converts it to and from
 * an XmlNode named sixml:AllowedAppList.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

import java.util.ArrayList;
import java.util.List;

public class AllowedAppList extends SixmlContainer {
	public List<String> getAllowedApp() {
		return m_AllowedApp;
	}

	public AllowedAppList() {
		super();
	}

	/**
	 * 
	 * @param src
	 *            Source of object to be cloned
	 */
	public AllowedAppList(AllowedAppList src) {
		super(src);
		// Copying the references is enough because Java strings are immutable; the new list itself
		// stays separate from the source.
		for (String allowedApp : src.m_AllowedApp) {
			m_AllowedApp.add(allowedApp);
		}
	}

	/**
	 * 
	 * @param node
	 *            XML representation
	 */
	public AllowedAppList(XmlNode node) {
		super();
		for (XmlNode allowedApp : xmlGetChildren(node, "sixml:AllowedApp")) {
			// Only the text content of each sixml:AllowedApp child is kept, so its attributes are
			// not read.
			m_AllowedApp.add(allowedApp.getTextContent());
		}
	}

	private final List<String> m_AllowedApp = new ArrayList<>();

	/**
	 * 
	 * @return XML representation
	 */
	@Override
	public XmlNode toXmlNode() {
		XmlNode node = new XmlNode("sixml:AllowedAppList");
		for (String allowedApp : m_AllowedApp) {
			xmlAddChild(node, "sixml:AllowedApp", allowedApp);
		}
		return node;
	}
}
