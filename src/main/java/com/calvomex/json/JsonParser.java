package com.calvomex.json;

import com.calvomex.json.token.CloseBrace;
import com.calvomex.json.token.CloseBracket;
import com.calvomex.json.token.Colon;
import com.calvomex.json.token.Comma;
import com.calvomex.json.token.NakedString;
import com.calvomex.json.token.OpenBrace;
import com.calvomex.json.token.OpenBracket;
import com.calvomex.json.token.QuotedString;
import com.calvomex.json.token.Token;
import com.calvomex.json.token.Tokenizer;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * A simple JSON parser. For implementation details, see {@link #parseJson(String)}. Free from
 * external dependencies.
 * <p/>
 */
@Deprecated
public class JsonParser {

	/** A JSON number, such as {@code 0}, {@code -1}, {@code 1.5} or {@code 123.5E-4} */
	private static final String NUMBER = "-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?";

	/**
	 * This method parses the given JSON String into a tree structure. Any string value in the JSON
	 * must be wrapped in double quotes (since single quotes are not valid for JSON strings). If the
	 * JSON-formatted string is invalid, this method will return null. Each object inside of the
	 * given JSON String will be converted to a Map where the String is the name (key), and the
	 * object itself is the value. Each object contained within the primary JSON object will be
	 * represented by an ObjectProperty, and each array will be represented by an ArrayProperty.
	 * <p/>
	 * The returned tree structure will use a HashMap, however there is no guarantee of the sort
	 * order of the returned Map.
	 * <p/>
	 * Note that the returned top-level result is just a Map (instead of a single Property wrapper)
	 * to provide easy and direct access to the top-most level properties.
	 * <p/>
	 * This method does not perform any validation or error checking, so an invalid JSON format will
	 * typically return null instead of an actual result. However, some invalid formats may go
	 * undetected, and may return a successful result.
	 *
	 * @param json
	 *            a {@link String} representing the JSON object data
	 *
	 * @return a {@code Map<String, Property>} representation of the JSON object, or null if the
	 *         String was not properly formatted
	 */
	public static Map<String, Property> parseJson(String json) {
		Queue<Token> tokens = getTokenQueue(json);
		if (tokens == null) {
			return null;
		}

		return getNextObjectProperty(tokens);
	}

	/**
	 * Consumes one object, from its opening brace through its closing brace. If the next token is
	 * not an opening brace, it returns null and consumes nothing.
	 */
	private static ObjectProperty getNextObjectProperty(Queue<Token> tokens) {
		if (!(tokens.peek() instanceof OpenBrace)) {
			return null;
		}
		tokens.remove();

		Map<String, Property> properties = new HashMap<String, Property>();

		// An empty object leaves this loop at once, and its closing brace is removed below.
		while (!(tokens.peek() instanceof CloseBrace)) {
			Map.Entry<String, Property> entry = getNextEntry(tokens);
			if (entry == null) {
				return null;
			}
			// A duplicate key overwrites the earlier entry, so the last value for that key wins.
			properties.put(entry.getKey(), entry.getValue());

			if (tokens.peek() instanceof Comma) {
				tokens.remove();
			} else if (tokens.peek() instanceof CloseBrace) {
				tokens.remove();
				return new ObjectProperty(properties);
			} else {
				return null;
			}
		}

		tokens.remove(); // }
		return new ObjectProperty(properties);
	}

	/**
	 * Expects a quoted key, then a colon, then a value. Tokens are removed before they are
	 * checked, so after a null return the queue has already advanced.
	 */
	private static Map.Entry<String, Property> getNextEntry(Queue<Token> tokens) {
		// Queue.poll returns null if the tokens run out, so text that ends early gives null.
		Token keyToken = tokens.poll();

		// Short-circuit evaluation means the colon is only removed when the key is a quoted
		// string.
		if (!(keyToken instanceof QuotedString) || !(tokens.poll() instanceof Colon)) {
			return null;
		}

		Property nextProperty = getNextProperty(tokens);
		if (nextProperty == null) {
			return null;
		}

		return new AbstractMap.SimpleEntry<String, Property>(((QuotedString) keyToken).getValue(),
				nextProperty);
	}

	/**
	 * Objects and arrays are not removed here; their own methods consume them, starting from the
	 * opening token.
	 */
	private static Property getNextProperty(Queue<Token> tokens) {
		Token next = tokens.peek();
		if (next instanceof QuotedString) {
			tokens.remove();
			return new StringProperty(((QuotedString) next).getValue());
		} else if (next instanceof NakedString) {
			tokens.remove();
			String value = ((NakedString) next).getValue();
			// These comparisons are exact and case-sensitive.
			if (value.equals("false")) {
				return new BooleanProperty(false);
			} else if (value.equals("true")) {
				return new BooleanProperty(true);
			} else if (value.equals("null")) {
				return new NullProperty();
			} else if (value.matches(NUMBER)) {
				return new NumberProperty(Double.parseDouble(value));
			} else {
				return null;
			}
		} else if (next instanceof OpenBracket) {
			return getNextArrayProperty(tokens);
		} else if (next instanceof OpenBrace) {
			return getNextObjectProperty(tokens);
		} else {
			return null;
		}
	}

	/**
	 * Precondition: the next token is the opening bracket. An empty array leaves the loop at once.
	 */
	private static Property getNextArrayProperty(Queue<Token> tokens) {
		List<Property> properties = new ArrayList<Property>();

		tokens.remove(); // [

		while (!(tokens.peek() instanceof CloseBracket)) {
			Property nextProperty = getNextProperty(tokens);
			if (nextProperty == null) {
				return null;
			}
			properties.add(nextProperty);
			if (tokens.peek() instanceof Comma) {
				tokens.remove();
			} else if (tokens.peek() instanceof CloseBracket) {
				tokens.remove();
				return new ArrayProperty(properties);
			} else {
				return null;
			}
		}
		tokens.remove(); // ]
		return new ArrayProperty(properties);
	}

	/**
	 * Returns null only when the tokenizer reports an unclosed quoted string.
	 */
	private static Queue<Token> getTokenQueue(String json) {
		Token[] array = Tokenizer.tokenize(json);
		if (array == null) {
			return null;
		}

		Queue<Token> queue = new LinkedList<Token>();
		for (Token token : array) {
			queue.add(token);
		}
		return queue;
	}
}
