package com.calvomex.json;

/**
 * This is the superclas for all JSON data that can be represented as a Property in a tree
 * structure. It can be converted to JSON format using {@link #toJson()}. It's also possible to
 * convert a JSON format String {@code s} into a tree consisting of Property objects using
 * {@link JsonParser#parseJson(String)}.
 * <p/>
 * It can be used to easily store any type of JSON data in any collection (tree data structure).
 * Each subclass represents a different JSON data type: {@code string}, {@code number},
 * {@code object}, {@code array}, {@code boolean}, or {@code null}.
 * <p/>
 * The {@link JsonParser#parseJson} method will parse the JSON string into a
 * <em>Map&lt;String, Property&gt;</em> instead of a Property.
 * <p/>
 *
 */
@Deprecated
public abstract class Property {
	/**
	 * Returns the JSON equivalent of the data contained within the object, not including names, in
	 * String form.<br/>
	 * JSON Syntax Examples:
	 * <ul>
	 * <li>{@code "Number of Users: "}
	 * <ul>
	 * <li>(For JSON string property "Number of Users")</li>
	 * </ul>
	 * </li>
	 * <li>{@code { "Name": "Example", "DOB": 19, "ID": [9, 0, 1, 1] }}
	 * <ul>
	 * <li>(For JSON object property)</li>
	 * </ul>
	 * </li>
	 * </ul>
	 *
	 * @return the equivalent in JSON format of the object
	 */
	public abstract String toJson();

	/**
	 * Final, so every Property prints as its JSON form, for example in string concatenation or
	 * logging. Subclasses change their output only through toJson.
	 */
	@Override
	public final String toString() {
		return toJson();
	}
}
