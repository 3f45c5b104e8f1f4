package org.dranotix.json;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Parses JSON text into plain Java values: a Map for an object (keys in document order), a List for
 * an array, and String, Long, Double, Boolean or null for the rest.
 */
public class JSONReader {

	private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS);

	public Object read(String json) {
		try {
			return MAPPER.readValue(json, Object.class);
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid JSON: " + json, e);
		}
	}
}
