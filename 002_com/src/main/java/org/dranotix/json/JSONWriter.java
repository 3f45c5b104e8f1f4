package org.dranotix.json;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Writes plain Java values (Map, Collection, String, Number, Boolean, null) as JSON text on one
 * line.
 */
public class JSONWriter {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public String write(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (IOException e) {
			throw new IllegalArgumentException("Not writable as JSON: " + value, e);
		}
	}
}
