package com.calvomex.json;

/**
 * A wrapper class for a JSON boolean. See the superclass for more details:
 * {@link com.calvomex.json.Property}
 * <p/>
 * JSON Syntax:<br/>
 * {@code true} | {@code false}
 * <p/>
 * JSON examples:
 * <ul>
 * <li>{@code true}</li>
 * <li>{@code false}</li>
 * </ul>
 */
@Deprecated
public class BooleanProperty extends Property {
	/** The value of the JSON Boolean */
	private final boolean value;

	/**
	 * Create a new JSON Boolean with the specified value.
	 *
	 * @param value
	 *            the JSON boolean value (true or false)
	 */
	public BooleanProperty(boolean value) {
		this.value = value;
	}

	@Override
	public String toJson() {
		// Boolean.toString gives the bare literals true or false, which are already valid JSON.
		return Boolean.toString(value);
	}

	/**
	 * Equal only to another BooleanProperty with the same value; instanceof is false for null, so
	 * equals(null) returns false.
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof BooleanProperty)) {
			return false;
		}

		BooleanProperty that = (BooleanProperty) other;
		return this.value == that.value;
	}

	@Override
	public int hashCode() {
		return Boolean.hashCode(value);
	}

	public boolean getValue() {
		return value;
	}
}
