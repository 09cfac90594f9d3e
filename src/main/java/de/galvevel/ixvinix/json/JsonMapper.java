/*
 * Shares one static ObjectMapper for turning objects into JSON text or trees and for reading JSON
 * back.
 */
package de.galvevel.ixvinix.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * Holds the one ObjectMapper of the server. Fields of any visibility are mapped.
 */
public class JsonMapper {

	/**
	 * Java time values are written as ISO-8601 text, not numeric timestamps. JSON properties with
	 * no matching field are skipped instead of failing the read.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.registerModule(new JavaTimeModule())
			.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
			.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

	public static ObjectMapper getMapper() {
		return MAPPER;
	}

	/**
	 * Builds a tree without producing text; a failure comes as Jackson's unchecked
	 * IllegalArgumentException, not a checked exception.
	 */
	public static JsonNode toJsonNode(Object value) {
		return MAPPER.valueToTree(value);
	}

	public static String toJson(Object value) throws JsonProcessingException {
		return MAPPER.writeValueAsString(value);
	}
}
