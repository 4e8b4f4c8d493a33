package com.calvomex.json;

import java.math.BigDecimal;

/**
 * A wrapper class for a JSON number. See the superclass for more details:
 * {@link com.calvomex.json.Property}
 * <p/>
 * JSON Syntax:<br/>
 * {@code -?[1-9][0-9]+(\.[0-9]+)?([Ee][+/-][0-9]+)?}
 * <p/>
 * JSON examples:
 * <ul>
 * <li>{@code 0}</li>
 * <li>{@code -1}</li>
 * <li>{@code 123.5E-4}</li>
 * <li>{@code 839485}</li>
 * <li>{@code 390.2}</li>
 * </ul>
 *
 */
@Deprecated
public class NumberProperty extends Property {
	/** The value of the JSON Number */
	private final double value;

	/**
	 * Create a new JSON Number with the specified value.
	 * 
	 * @param value
	 *            the JSON number
	 */
	public NumberProperty(double value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof NumberProperty)) {
			return false;
		}

		NumberProperty that = (NumberProperty) other;
		// Compared with ==, so NaN never equals itself, and 0.0 equals -0.0.
		return this.value == that.value;
	}

	@Override
	public int hashCode() {
		// -0.0 hashes as 0.0, since the two are equal.
		return Double.hashCode(value == 0 ? 0 : value);
	}

	@Override
	public String toJson() {
		// Whole values print without a fraction, at any size: 3.0 gives "3", 3E10 gives
		// "30000000000" and 2.5 gives "2.5".
		if (value == Math.rint(value)) {
			return new BigDecimal(value).toPlainString();
		} else {
			return Double.toString(value);
		}
	}

	/**
	 * Get the value of the JSON Number in decimal form.
	 * 
	 * @return the JSON numerical value
	 */
	public double getValue() {
		return this.value;
	}

}
