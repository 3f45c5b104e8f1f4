package com.velneria.timapi.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of a JSON document: a leaf with a value, or a dictionary (named children) or list
 * (unnamed children). A new node is a dictionary.
 */
public class JsonNode {

	private String name;
	private Object value;
	private boolean isDictionary = true;
	private final List<JsonNode> children = new ArrayList<JsonNode>();

	public JsonNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public boolean isDictionary() {
		return isDictionary;
	}

	public void setIsDictionary(boolean isDictionary) {
		this.isDictionary = isDictionary;
	}

	public List<JsonNode> getChildren() {
		return children;
	}
}
