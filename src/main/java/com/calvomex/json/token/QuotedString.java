package com.calvomex.json.token;

/**
 * A token representing a string which is quoted with double quotes {@code '"'}. This is the
 * primary means of representing a JSON string.
 * <p/>
 */
@Deprecated
public class QuotedString extends StringToken {

	/**
	 * Holds the text between the quotes, without the quotes, with escape sequences already
	 * resolved.
	 */
	public QuotedString(String value) {
		super(value);
	}

}
