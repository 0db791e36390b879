/*
 * Holds descriptive data for a network or node in two string maps and a list of arc formats. Fixed
 * properties and user properties live in separate maps, so the same name in each never collides.
 * Each map and the list is created only on its first write, so getProperty and getUserProperty
 * return null, getUserProperties returns an empty map and getArcFormats returns null until
 * something has been stored.
 */
package com.torlavio.graph;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

public class Info implements Serializable {

	@Serial
	private static final long serialVersionUID = 8688369142357315609L;

	public enum PredefinedProperties {

		DESCRIPTION, NETWORK_NAME, NODE_NAME, NODE_VISUAL_POSITION

	}

	/**
	 * Keyed by plain strings, with PredefinedProperties stored under their name(), so
	 * setProperty(DESCRIPTION, v) and setProperty("DESCRIPTION", v) write the same entry.
	 */
	private Map<String, String> properties;

	/// User-defined properties, kept apart from the predefined ones, in the order they were put in.
	private Map<String, String> userProperties;

	/**
	 * Null until the first addArcFormat call; entries keep the order in which they were added.
	 */
	@Getter
	private List<Arcformat> arcFormats;

	public void addArcFormat(String parent, String child, int width, String color) {
		if (this.arcFormats == null) {
			this.arcFormats = new ArrayList<>();
		}
		this.arcFormats.add(new Arcformat(parent, child, width, color));
	}

	public String getProperty(String propertyName) {
		return Optional
				.ofNullable(properties)
				.map(m -> m.get(propertyName))
				.orElse(null);
	}

	public String getProperty(PredefinedProperties propertyName) {
		return Optional
				.ofNullable(properties)
				.map(m -> m.get(propertyName.name()))
				.orElse(null);
	}

	public void setProperty(String propertyName, String value) {
		// Only null and empty names are refused here, so a name of spaces is accepted, unlike in
		// setUserProperty.
		if (propertyName == null || propertyName.isEmpty()) {
			throw new IllegalArgumentException("Property name invalid: " + propertyName);
		}
		if (properties == null) {
			properties = new HashMap<>();
		}
		properties.put(propertyName, value);
	}

	public void setProperty(PredefinedProperties propertyName, String value) {
		if (propertyName == null) {
			throw new IllegalArgumentException("Property name invalid: " + propertyName);
		}
		if (properties == null) {
			properties = new HashMap<>();
		}
		properties.put(propertyName.name(), value);
	}

	/// Returns null until the property has been set.
	public String getUserProperty(String propertyName) {
		return Optional.ofNullable(userProperties).map(m -> m.get(propertyName)).orElse(null);
	}

	/// Passing null removes the property. Fails for a blank name.
	public void setUserProperty(String propertyName, String value) {
		// Uses isBlank, so a name made only of whitespace is refused as well as an empty one.
		if (propertyName == null || propertyName.isBlank()) {
			throw new IllegalArgumentException("Property name invalid: " + propertyName);
		}
		if (value == null) {
			// Removing the last entry leaves an empty map rather than null; both cases read back
			// the same through the getters.
			if (userProperties != null) {
				userProperties.remove(propertyName);
			}
			return;
		}
		if (userProperties == null) {
			userProperties = new LinkedHashMap<>();
		}
		userProperties.put(propertyName, value);
	}

	/// Unmodifiable; iterates in the order the properties were put in.
	public Map<String, String> getUserProperties() {
		// The unmodifiable wrapper is a view, not a copy, so later setUserProperty calls show
		// through a map returned earlier.
		return userProperties == null ? Map.of() : Collections.unmodifiableMap(userProperties);
	}

	/**
	 * One arc's display settings, identified by the parent and child labels; its fields are final,
	 * so it cannot change once built.
	 */
	@RequiredArgsConstructor
	@Getter
	public static class Arcformat implements Serializable {
		private final String parent;
		private final String child;
		private final int width;
		private final String color;
	}
}
