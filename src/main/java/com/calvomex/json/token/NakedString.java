package com.calvomex.json.token;

/**
 * A token representing a string which is not quoted. This is commonly used for numbers, booleans,
 * and null data types.
 * <p/>
 */
@Deprecated
public class NakedString extends StringToken {

	/**
	 * The text is kept exactly as collected, including any whitespace that lay between the
	 * surrounding symbols.
	 */
	public NakedString(String value) {
		super(value);
	}

}
