package com.calvomex.json;

import java.util.List;

/**
 * A wrapper class for a JSON array. See the superclass for more details:
 * {@link com.calvomex.json.Property}
 * <p/>
 * JSON Syntax:<br/>
 * {@code [} value {@code ,} value ... {@code ]}
 * <p/>
 * JSON examples:
 * <ul>
 * <li>{@code []}</li>
 * <li>{@code [9,0,1,1]}</li>
 * <li>{@code ["a",true,null,{"b":2}]}</li>
 * </ul>
 */
@Deprecated
public class ArrayProperty extends Property {
	/** The elements of the JSON Array, in order */
	private final List<Property> value;

	/**
	 * Create a new JSON Array with the specified elements.
	 *
	 * @param value
	 *            the elements of the JSON array
	 */
	public ArrayProperty(List<Property> value) {
		this.value = value;
	}

	@Override
	public String toJson() {
		StringBuilder json = new StringBuilder("[");
		for (Property element : value) {
			if (json.length() > 1) {
				json.append(',');
			}
			json.append(element.toJson());
		}
		return json.append(']').toString();
	}

	/**
	 * Equal only to another ArrayProperty with equal elements in the same order.
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ArrayProperty)) {
			return false;
		}

		ArrayProperty that = (ArrayProperty) other;
		return this.value.equals(that.value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	/**
	 * Get the elements of the JSON Array.
	 *
	 * @return the list of elements
	 */
	public List<Property> getValue() {
		return value;
	}
}
