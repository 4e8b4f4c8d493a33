package com.calvomex.json;

/**
 * A wrapper class for a JSON string. See the superclass for more details:
 * {@link com.calvomex.json.Property}
 * <p/>
 * JSON Syntax:<br/>
 * {@code "text"}, with {@code "}, {@code \} and the control characters {@code \b \f \n \r \t}
 * escaped by a backslash
 * <p/>
 * JSON examples:
 * <ul>
 * <li>{@code "Number of Users: "}</li>
 * <li>{@code "say \"hi\"\n"}</li>
 * </ul>
 */
@Deprecated
public class StringProperty extends Property {
	/** The value of the JSON String */
	private final String value;

	/**
	 * Create a new JSON String with the specified value.
	 *
	 * @param value
	 *            the JSON string, without quotes or escapes
	 */
	public StringProperty(String value) {
		this.value = value;
	}

	@Override
	public String toJson() {
		// Only the escapes that the Tokenizer resolves are written; other characters stay as
		// they are.
		StringBuilder json = new StringBuilder("\"");
		for (char ch : value.toCharArray()) {
			switch (ch) {
			case '"':
				json.append("\\\"");
				break;
			case '\\':
				json.append("\\\\");
				break;
			case '\b':
				json.append("\\b");
				break;
			case '\f':
				json.append("\\f");
				break;
			case '\n':
				json.append("\\n");
				break;
			case '\r':
				json.append("\\r");
				break;
			case '\t':
				json.append("\\t");
				break;
			default:
				json.append(ch);
			}
		}
		return json.append('"').toString();
	}

	/**
	 * Equal only to another StringProperty with the same value.
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof StringProperty)) {
			return false;
		}

		StringProperty that = (StringProperty) other;
		return this.value.equals(that.value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	/**
	 * Get the value of the JSON String, without quotes or escapes.
	 *
	 * @return the JSON string value
	 */
	public String getValue() {
		return value;
	}
}
