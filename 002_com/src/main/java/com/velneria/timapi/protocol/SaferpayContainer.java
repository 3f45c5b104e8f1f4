/*
 * Base for objects that turn themselves into a JsonNode tree. Subclasses implement toJsonNode and
 * build it with these helpers, which look up children by name and append leaf values or nested
 * containers. A null value or container is skipped, so an absent optional field leaves no child.
 */
package com.velneria.timapi.protocol;

import java.util.NoSuchElementException;

public abstract class SaferpayContainer {

	/** Constructor */
	public SaferpayContainer() {
		
	}
	
	/** Copy constructor */
	public SaferpayContainer(SaferpayContainer other) {
		
	}
	
	/** Creates JsonNode. */
	public abstract JsonNode toJsonNode();

	protected boolean jsonHasChild(JsonNode node, String nodeName) {
		for (JsonNode n : node.getChildren()) {
			// Every child must be named here: a child with a null name, such as a list entry,
			// makes equals throw NullPointerException.
			if (n.getName().equals(nodeName)) {
				return true;
			}
		}
		return false;
	}

	protected JsonNode jsonGetChild(JsonNode node, String nodeName) {
		for (JsonNode n : node.getChildren()) {
			if (n.getName().equals(nodeName)) {
				return n;
			}
		}
		// A missing child throws instead of returning null; jsonHasChild tests for it without
		// throwing.
		throw new NoSuchElementException();
	}

	protected void jsonAddChild(JsonNode node, String nodeName, Object value) {
		if (value == null) {
			return;
		}

		JsonNode child = new JsonNode(nodeName);
		child.setValue(value);
		node.getChildren().add(child);
	}

	protected void jsonAddChild(JsonNode node, String nodeName, SaferpayContainer container) {
		if (container == null) {
			return;
		}

		JsonNode child = container.toJsonNode();
		// The container's node is renamed so it sits under nodeName in the parent dictionary.
		child.setName(nodeName);
		node.getChildren().add(child);
	}

	protected void jsonAddListChild(JsonNode node, Object value) {
		if (value == null) {
			return;
		}

		JsonNode child = new JsonNode(null);
		child.setValue(value);
		node.getChildren().add(child);
	}

	protected void jsonAddListChild(JsonNode node, SaferpayContainer container) {
		if (container == null) {
			return;
		}

		JsonNode child = container.toJsonNode();
		// The name is cleared because JsonWriter rejects named children inside a list.
		child.setName(null);
		node.getChildren().add(child);
	}
}
