/*
 * A sheet node with id, name, type text, a free attribute map and, for actions, a trigger map;
 * isAction and isObject test the type text and are hidden from JSON, while getAttribute converts
 * stored values on read.
 */
package de.galvevel.ixvinix.entity.sheet;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

public class SheetNode {

	private Long id;
	private String name;
	private String type;
	/**
	 * Starts as an empty mutable map, so callers can put into it without a null check;
	 * setAttributes may still make it null.
	 */
	private Map<String, Object> attributes = new HashMap<>();
	/**
	 * Trigger name to statement set name, as SheetBuilder fills it; null when there are none.
	 */
	private Map<String, String> trigger;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, Object> attributes) {
		this.attributes = attributes;
	}

	public Map<String, String> getTrigger() {
		return trigger;
	}

	public void setTrigger(Map<String, String> trigger) {
		this.trigger = trigger;
	}

	@JsonIgnore
	public boolean isAction() {
		return "ACTION".equals(type);
	}

	@JsonIgnore
	public boolean isObject() {
		return "OBJECT".equals(type);
	}

	/**
	 * Numbers (and numeric text) come back as Long when Long is asked for; anything comes back as
	 * its text when String is asked for.
	 */
	public <T> T getAttribute(String name, Class<T> type) {
		Object v = attributes == null ? null : attributes.get(name);
		if (v == null) {
			return null;
		}
		// Example: Integer 7 and text " 42 " give 7L and 42L; blank text gives null; non-numeric
		// text throws NumberFormatException.
		if (type == Long.class && v instanceof Number n) {
			return type.cast(n.longValue());
		}
		if (type == Long.class && v instanceof String s) {
			return s.isBlank() ? null : type.cast(Long.valueOf(s.trim()));
		}
		if (type == String.class) {
			return type.cast(String.valueOf(v));
		}
		// Any other pairing is a plain cast and throws ClassCastException on a mismatch, e.g. a
		// Long value asked for as Integer.
		return type.cast(v);
	}
}
