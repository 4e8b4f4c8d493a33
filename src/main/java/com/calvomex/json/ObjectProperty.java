package com.calvomex.json;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A wrapper class for a JSON object. See the superclass for more details:
 * {@link com.calvomex.json.Property}
 * <p/>
 * It is also the {@code Map<String, Property>} of its members: every Map call reads or changes the
 * map it was created with.
 * <p/>
 * JSON Syntax:<br/>
 * {@code {} "name" {@code :} value {@code ,} ... {@code }}
 * <p/>
 * JSON examples:
 * <ul>
 * <li>{@code {}}</li>
 * <li>{@code {"Name":"Example","DOB":19,"ID":[9,0,1,1]}}</li>
 * </ul>
 */
@Deprecated
public class ObjectProperty extends Property implements Map<String, Property> {
	/** The members of the JSON Object, by name */
	private final Map<String, Property> value;

	/**
	 * Create a new JSON Object over the specified members.
	 *
	 * @param value
	 *            the map of member names to values, used as it is and not copied
	 */
	public ObjectProperty(Map<String, Property> value) {
		this.value = value;
	}

	@Override
	public String toJson() {
		// Members are written in the map's own iteration order.
		StringBuilder json = new StringBuilder("{");
		for (Map.Entry<String, Property> entry : value.entrySet()) {
			if (json.length() > 1) {
				json.append(',');
			}
			json.append(new StringProperty(entry.getKey()).toJson()).append(':').append(entry.getValue().toJson());
		}
		return json.append('}').toString();
	}

	/**
	 * Equal to any Map with the same members, as the Map contract asks.
	 */
	@Override
	public boolean equals(Object other) {
		return value.equals(other);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public int size() {
		return value.size();
	}

	@Override
	public boolean isEmpty() {
		return value.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return value.containsKey(key);
	}

	@Override
	public boolean containsValue(Object property) {
		return value.containsValue(property);
	}

	@Override
	public Property get(Object key) {
		return value.get(key);
	}

	@Override
	public Property put(String key, Property property) {
		return value.put(key, property);
	}

	@Override
	public Property remove(Object key) {
		return value.remove(key);
	}

	@Override
	public void putAll(Map<? extends String, ? extends Property> properties) {
		value.putAll(properties);
	}

	@Override
	public void clear() {
		value.clear();
	}

	@Override
	public Set<String> keySet() {
		return value.keySet();
	}

	@Override
	public Collection<Property> values() {
		return value.values();
	}

	@Override
	public Set<Map.Entry<String, Property>> entrySet() {
		return value.entrySet();
	}
}
