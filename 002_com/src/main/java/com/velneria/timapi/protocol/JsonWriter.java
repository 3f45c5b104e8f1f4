/*
 * Turns a JsonNode tree back into plain maps, lists and values, which the JSON library then
 * serializes. It mirrors JsonReader.
 */
package com.velneria.timapi.protocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonWriter {

	/**
	 * Writes simple Json object on one line
	 * @param node
	 * @return serialized Json object
	 */
	public String writeJson(JsonNode node) {
		org.dranotix.json.JSONWriter writer = new org.dranotix.json.JSONWriter();
		return writer.write(convertNode(node)).toString();
	}

	protected Object convertNode(JsonNode node) {
		// A non-null value makes the node a leaf, even if it has children or is flagged as a
		// dictionary. Its children are then ignored.
		if (node.getValue() != null) {
			return node.getValue();
		}

		if (node.isDictionary()) {
			Map<String, Object> map = new HashMap<String,Object>();
			for(JsonNode n : node.getChildren()) {
				// Dictionary children need names to become map keys. With duplicate names, the
				// last child wins, and HashMap does not keep key order.
				if (n.getName() == null) {
					throw new IllegalArgumentException();
				}
				map.put(n.getName(), convertNode(n));
			}
			return map;
		}
		else {
			List<Object> list = new ArrayList<Object>();
			for(JsonNode n : node.getChildren()) {
				// A list accepts only unnamed children, so a named node here is rejected.
				if (n.getName() != null) {
					throw new IllegalArgumentException();
				}
				list.add(convertNode(n));
			}
			return list;
		}
	}
}
