package com.calvomex.json.token;

/**
 * Represents a {@code String} data token.
 * <p/>
 */
@Deprecated
public abstract class StringToken extends Token {

	/** The {@code String} data wrapped by this token */
	private final String value;

	public StringToken(String value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object other) {
		// Token.equals requires the exact same class, so the cast below cannot fail. A NakedString
		// never equals a QuotedString with the same text.
		if (!super.equals(other)) {
			return false;
		}

		StringToken that = (StringToken) other;
		return this.value.equals(that.value);
	}

	@Override
	public String toString() {
		return this.getClass().getName() + " (\"" + this.value + "\")";
	}

	/**
	 * Get the {@code String} data contained by this token.
	 * 
	 * @return the String value
	 */
	public String getValue() {
		return this.value;
	}

}
