package com.calvomex.json;

/**
 * A wrapper class for a JSON null. See the superclass for more details:
 * {@link com.calvomex.json.Property}
 * <p/>
 * JSON Syntax:<br/>
 * {@code null}
 * <p/>
 * JSON examples:
 * <ul>
 * <li>{@code null}</li>
 * </ul>
 *
 */
@Deprecated
public class NullProperty extends Property {

	@Override
	public String toJson() {
		return "null";
	}

	/**
	 * NullProperty holds no state, so any two instances are equal.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof NullProperty;
	}

	@Override
	public int hashCode() {
		return 0;
	}

}
