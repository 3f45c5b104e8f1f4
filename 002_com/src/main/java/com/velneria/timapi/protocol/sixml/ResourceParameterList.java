/*
 * Holds an ordered list of ResourceParameter entries, parsed from and written back as
 * sixml:ResourceParameter children of a sixml:ResourceParameterList node, in the same order.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

import java.util.ArrayList;
import java.util.List;

public class ResourceParameterList extends SixmlContainer {

	public ResourceParameterList() {
	}

	public ResourceParameterList(ResourceParameterList other) {
		super(other);
		for (ResourceParameter r : other.m_ResourceParameter) {
			// Each entry is copied through its copy constructor. Null entries stay null, so
			// positions match the source list.
			m_ResourceParameter.add((r != null) ? new ResourceParameter(r) : null);
		}
	}

	public ResourceParameterList(XmlNode node) {
		for (XmlNode r : xmlGetChildren(node, "sixml:ResourceParameter")) {
			m_ResourceParameter.add(new ResourceParameter(r));
		}
	}

	@Override
	public XmlNode toXmlNode() {
		XmlNode node = new XmlNode("sixml:ResourceParameterList");
		for (ResourceParameter r : m_ResourceParameter) {
			xmlAddChild(node, "sixml:ResourceParameter", r);
		}
		return node;
	}

	/**
	 * Returns the live list, not a copy. There is no setter, so callers add or remove entries
	 * through this list.
	 */
	public List<ResourceParameter> getResourceParameter() {
		return m_ResourceParameter;
	}

	private final List<ResourceParameter> m_ResourceParameter = new ArrayList<ResourceParameter>();
}
