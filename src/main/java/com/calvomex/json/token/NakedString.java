package com.calvomex.json.token;

/**
 * A token representing a string which is not quoted. This is commonly used for numbers, booleans,
 * and null data types.
 * <p/>
 */
@Deprecated
public class NakedString extends StringToken {

	/**
	 * The text is kept exactly as collected. It holds no whitespace, which the tokenizer drops
	 * outside quotes.
	 */
	public NakedString(String value) {
		super(value);
	}

}
