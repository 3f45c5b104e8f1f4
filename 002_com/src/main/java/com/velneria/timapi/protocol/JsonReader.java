/*
 * Turns a JSON string into a JsonNode tree. The parsed value is walked recursively: a map becomes
 * a dictionary node whose children take the keys as names, a collection becomes a list node with
 * unnamed children, and any other value becomes a leaf.
 */
package com.velneria.timapi.protocol;

import java.util.Map;

public class JsonReader {

	public JsonNode readJson(String jsonStr) {
		org.dranotix.json.JSONReader reader = new org.dranotix.json.JSONReader();
		// The root node gets a null name.
		return convertObject(null, reader.read(jsonStr));
	}
	
	@SuppressWarnings("unchecked")
	private JsonNode convertObject(String name, Object obj) {
		JsonNode node = new JsonNode(name);
		if (obj instanceof java.util.Map<?, ?>) {
			node.setIsDictionary(true);
			for(Map.Entry<String, Object> child : ((Map<String, Object>)obj).entrySet()) {
				node.getChildren().add(convertObject(child.getKey(), child.getValue()));
			}
		}
		else if (obj instanceof java.util.Collection<?>) {
			node.setIsDictionary(false);
			for(Object child : (java.util.Collection<Object>)obj) {
				node.getChildren().add(convertObject(null, child));
			}
		}
		else {
			node.setValue(obj);
		}
		
		return node;
	}
}
