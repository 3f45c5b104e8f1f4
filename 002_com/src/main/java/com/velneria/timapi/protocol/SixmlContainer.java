/*
 * Base for objects that turn themselves into an XmlNode tree, the XML counterpart of
 * SaferpayContainer. Subclasses implement toXmlNode and use these helpers to read attributes and
 * children by name and to append text children or nested containers. Unlike the JSON helpers,
 * nothing here skips null arguments.
 */
package com.velneria.timapi.protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public abstract class SixmlContainer {

	/** Constructor */
	public SixmlContainer() {
	}

	/** Copy constructor */
	public SixmlContainer(SixmlContainer other) {
	}

	/** Creates XmlNode. */
	public abstract XmlNode toXmlNode();

	protected boolean xmlHasAttribute(XmlNode node, String attributeName) {
		return node.getAttributes().containsKey(attributeName);
	}

	protected boolean xmlHasChild(XmlNode node, String childName) {
		for(XmlNode n : node.getChildren()) {
			// Only direct children are searched, and the first match wins.
			if (n.getName().equals(childName)) {
				return true;
			}
		}
        return false;
	}
	
	protected String xmlGetAttribute(XmlNode node, String attributeName) {
		// Returns null when the attribute is absent.
		return node.getAttributes().get(attributeName);
	}
	
	protected XmlNode xmlGetChild(XmlNode node, String childName) {
		for(XmlNode n : node.getChildren()) {
			if (n.getName().equals(childName)) {
				return n;
			}
		}
        throw new NoSuchElementException();
	}
	
	protected List<XmlNode> xmlGetChildren(XmlNode node, String childName) {
		// Collects every direct child with that name, in child order, for repeated elements. The
		// list is empty if there is none.
		List<XmlNode> nodeList = new ArrayList<XmlNode>();
		for(XmlNode n : node.getChildren()) {
			if (n.getName().equals(childName)) {
				nodeList.add(n);
			}
		}
		return nodeList;
	}
	
	protected void xmlSetAttribute(XmlNode node, String attributeName, String value) {
		node.getAttributes().put(attributeName, value);
	}
	
	protected void xmlAddChild(XmlNode node, String childName, String content) {
		XmlNode child = new XmlNode(childName);
		child.setTextContent(content);
		node.getChildren().add(child);
	}
	
	protected void xmlAddChild(XmlNode node, String childName, SixmlContainer container) {
		// The child keeps the name the container's toXmlNode gives it; childName does not rename
		// it.
		XmlNode child = container.toXmlNode();
		node.getChildren().add(child);
	}
}
