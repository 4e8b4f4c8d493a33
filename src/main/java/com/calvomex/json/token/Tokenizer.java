package com.calvomex.json.token;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a JSON-like String into tokens: the single-character symbols {@code ','}, {@code ':'},
 * {@code '['}, {@code ']'}, {@code '{'} and {@code '}'}, strings wrapped in double quotes, and
 * unquoted (naked) strings made of all other characters in between, split at whitespace, which
 * outside quotes is dropped. For usage, see
 * {@link #tokenize(String)}.
 * <p/>
 * For the definition of the Token class, see {@link Token}.
 * <p/>
 * The JSON parsing ability is a bare-bones implementation. It does not provide real-time XML/JSON
 * formatting and validation, or fancy data structures (attributes, comments, etc.).
 * <p/>
 */
@Deprecated
public class Tokenizer {

	/**
	 * Splits the given String into tokens. For a detailed description, see {@link Tokenizer}.
	 * 
	 * @param json the String to be tokenized
	 *
	 * @return a {@code Token} array with the parsed {@code String} data, or null if a quoted
	 *         string is not closed or a unicode escape is not four hex digits
	 */
	public static Token[] tokenize(String json) {
		List<Token> tokens = new ArrayList<Token>();

		boolean inQuotes = false;
		boolean escape = false;
		// the value of a unicode escape read so far, or -1 outside one
		int unicode = -1;
		int unicodeDigits = 0;
		// this string builder is cleared rather than made in a new one each time
		final StringBuilder currentString = new StringBuilder();

		// A null argument throws NullPointerException here. There are two states: inside quotes,
		// escapes are resolved; outside, the six symbols split the naked text.
		for (char ch : json.toCharArray()) {
			if (inQuotes) {
				// The character after a backslash goes through getEscaped, so \" adds a quote
				// without closing the string; a u starts a unicode escape of four hex digits.
				if (escape) {
					if (ch == 'u') {
						unicode = 0;
						unicodeDigits = 0;
					} else {
						currentString.append(getEscaped(ch));
					}
					escape = false;
				} else if (unicode >= 0) {
					final int digit = Character.digit(ch, 16);
					if (digit < 0) {
						return null;
					}
					unicode = unicode * 16 + digit;
					if (++unicodeDigits == 4) {
						currentString.append((char) unicode);
						unicode = -1;
					}
				} else if (ch == '"') {
					// An empty pair of quotes still produces a QuotedString, with an empty value.
					tokens.add(new QuotedString(currentString.toString()));
					clear(currentString);
					inQuotes = false;
				} else if (ch == '\\') {
					escape = true;
				} else {
					currentString.append(ch);
				}
			} else {
				Token t = getSingleCharToken(ch);
				if (t != null) {
					// Naked text is emitted when a symbol, a quote or whitespace ends it, so
					// ": true }" yields the naked string "true".
					addNakedString(tokens, currentString);
					tokens.add(t);
				} else if (ch == '"') {
					// Pending naked text is emitted first, so ab"cd" yields ab and the quoted cd.
					addNakedString(tokens, currentString);
					inQuotes = true;
				} else if (Character.isWhitespace(ch)) {
					// Whitespace outside quotes belongs to no token.
					addNakedString(tokens, currentString);
				} else {
					currentString.append(ch);
				}
			}
		}

		if (inQuotes) {
			return null;
		}
		// Naked text after the last symbol is emitted too.
		addNakedString(tokens, currentString);

		return tokens.toArray(new Token[0]);
	}

	/**
	 * Returns a new instance on each call, or null for any character that is not one of the six
	 * symbols.
	 */
	private static Token getSingleCharToken(char ch) {
		switch (ch) {
		case ':':
			return new Colon();
		case ',':
			return new Comma();
		case '{':
			return new OpenBrace();
		case '}':
			return new CloseBrace();
		case '[':
			return new OpenBracket();
		case ']':
			return new CloseBracket();
		default:
			return null;
		}
	}

	/**
	 * 
	 * Returns the Unicode {@code char} that {@code ch} represents if it is an escape sequence. If
	 * it is not an escape sequence, it is just returned.
	 * 
	 * @param ch
	 *            the char which could be an escaped character
	 * 
	 * @return the unescaped (actual) character
	 */
	private static char getEscaped(char ch) {
		switch (ch) {
		case 'b':
			return '\b';
		case 'f':
			return '\f';
		case 'n':
			return '\n';
		case 'r':
			return '\r';
		case 't':
			return '\t';
		case '\\':
			return '\\';
		case '"':
			return '"';
		case '\'':
			return '\'';
		default:
			return ch;
		}
	}

	/**
	 * Adds the pending naked text, if there is any, as a {@link NakedString} and clears it.
	 */
	private static void addNakedString(List<Token> tokens, StringBuilder currentString) {
		if (currentString.length() > 0) {
			tokens.add(new NakedString(currentString.toString()));
			clear(currentString);
		}
	}

	/**
	 * The {@code StringBuilder} is cleared rather than reinitialized after adding it to the token
	 * array.
	 * 
	 * @param currentString
	 *            the current in-progress String builder which is cleared
	 */
	private static void clear(StringBuilder currentString) {
		currentString.delete(0, currentString.length());
	}
}
