/*
 * Holds an ordered list of AdditionalInfoItem entries for the SIXML protocol and converts it to
 * and from an XmlNode named sixml:AdditionalInfoList.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

import java.util.ArrayList;
import java.util.List;

public class AdditionalInfoList extends SixmlContainer {
	public List<AdditionalInfoItem> getAdditionalInfoItem() {
		return m_AdditionalInfoItem;
	}

	public AdditionalInfoList() {
		super();
	}

	/**
	 * 
	 * @param src
	 *            Source of object to be cloned
	 */
	public AdditionalInfoList(AdditionalInfoList src) {
		super(src);
		for (AdditionalInfoItem additionalInfoItem : src.m_AdditionalInfoItem) {
			// Items are copied one by one, so later edits to either list's items do not reach the
			// other; null entries stay null.
			m_AdditionalInfoItem
					.add(additionalInfoItem != null ? new AdditionalInfoItem(
							additionalInfoItem) : null);
		}
	}

	/**
	 * 
	 * @param node
	 *            XML representation
	 */
	public AdditionalInfoList(XmlNode node) {
		super();
		// Children not named sixml:AdditionalInfoItem are ignored; order is kept, so three such
		// children give three items.
		for (XmlNode additionalInfoItem : xmlGetChildren(node, "sixml:AdditionalInfoItem")) {
			m_AdditionalInfoItem.add(new AdditionalInfoItem(additionalInfoItem));
		}
	}

	/**
	 * container for additional info items
	 */
	private final List<AdditionalInfoItem> m_AdditionalInfoItem = new ArrayList<>();

	/**
	 * 
	 * @return XML representation
	 */
	@Override
	public XmlNode toXmlNode() {
		XmlNode node = new XmlNode("sixml:AdditionalInfoList");
		// Items are written in list order, each as a sixml:AdditionalInfoItem child; an empty list
		// gives an element with no children.
		for (AdditionalInfoItem additionalInfoItem : m_AdditionalInfoItem) {
			xmlAddChild(node,
					"sixml:AdditionalInfoItem",
					additionalInfoItem);
		}
		return node;
	}
}
