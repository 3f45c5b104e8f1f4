/*
 * Holds an ordered list of AdditionalErrorInfo items for the SIXML protocol and converts it to and
 * from an XmlNode named sixml:AdditionalErrorInfoList.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

import java.util.ArrayList;
import java.util.List;

public class AdditionalErrorInfoList extends SixmlContainer {
	/**
	 * Returns the live list, so items added to it are written by toXmlNode.
	 */
	public List<AdditionalErrorInfo> getAdditionalErrorInfo() {
		return m_AdditionalErrorInfo;
	}

	public AdditionalErrorInfoList() {
		super();
	}

	/**
	 * 
	 * @param src
	 *            Source of object to be cloned
	 */
	public AdditionalErrorInfoList(AdditionalErrorInfoList src) {
		super(src);
		// Each item is copied with its own copy constructor, so the two lists share no items; null
		// entries are kept as null at the same position.
		for (AdditionalErrorInfo additionalErrorInfo : src.m_AdditionalErrorInfo) {
			m_AdditionalErrorInfo
					.add(additionalErrorInfo != null ? new AdditionalErrorInfo(
							additionalErrorInfo) : null);
		}
	}

	/**
	 * 
	 * @param node
	 *            XML representation
	 */
	public AdditionalErrorInfoList(XmlNode node) {
		super();
		// Only children named sixml:AdditionalErrorInfo are taken, in document order; with none,
		// the list stays empty.
		for (XmlNode additionalErrorInfo : xmlGetChildren(node, "sixml:AdditionalErrorInfo")) {
			m_AdditionalErrorInfo.add(new AdditionalErrorInfo(
					additionalErrorInfo));
		}
	}

	/**
	 * container for additional error info items
	 */
	private final List<AdditionalErrorInfo> m_AdditionalErrorInfo = new ArrayList<>();

	/**
	 * 
	 * @return XML representation
	 */
	@Override
	public XmlNode toXmlNode() {
		XmlNode node = new XmlNode("sixml:AdditionalErrorInfoList");
		for (AdditionalErrorInfo additionalErrorInfo : m_AdditionalErrorInfo) {
			xmlAddChild(node,
					"sixml:AdditionalErrorInfo",
					additionalErrorInfo);
		}
		return node;
	}
}
