package com.calvomex.json.token;

/**
 * Represents one token for use in parsing and interpreting JSON-like data. For more details, see
 * {@link Tokenizer}.
 * <p/>
 * <em>Note:</em> For a basic implementation, {@link #toString()} is not implemented and is just the
 * default {@code toString()} provided by {@link Object}.
 * <p/>
 */
@Deprecated
public abstract class Token {

	@Override
	public boolean equals(Object other) {
		// Compares runtime classes, so any two tokens of the same symbol type are equal. Tokens
		// that carry data add their own check.
		return other != null && this.getClass() == other.getClass();
	}

}
