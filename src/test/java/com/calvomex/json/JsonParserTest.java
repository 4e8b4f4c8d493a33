/*
 * Exercises JsonParser and Tokenizer by parsing text into a map of Property values, writing a
 * Property tree back out, and splitting text into tokens. Malformed input is expected to give null
 * rather than throw.
 */
package com.calvomex.json;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calvomex.json.token.CloseBrace;
import com.calvomex.json.token.Colon;
import com.calvomex.json.token.NakedString;
import com.calvomex.json.token.OpenBrace;
import com.calvomex.json.token.QuotedString;
import com.calvomex.json.token.Token;
import com.calvomex.json.token.Tokenizer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class JsonParserTest {

	@Test
	public void parsesNestedTextWithWhitespace() {
		// The value holds JSON escapes for quotes, a newline and a Unicode code point, and the
		// whitespace between tokens includes a newline and a tab.
		Map<String, Property> tree = JsonParser.parseJson("{ \"name\" : \"say \\\"hi\\\"\\n\\u00e9\",\n\t\"n\": -0.25, \"big\": 2E3, "
				+ "\"on\": true, \"off\": false, \"none\": null, \"list\": [1, {\"x\": []}] }");

		assertEquals(new StringProperty("say \"hi\"\n\u00e9"), tree.get("name"));
		assertEquals(new NumberProperty(-0.25), tree.get("n"));
		// 2E3 is exponent notation: 2 × 10^3 = 2000.
		assertEquals(new NumberProperty(2000), tree.get("big"));
		assertEquals(new BooleanProperty(true), tree.get("on"));
		assertEquals(new BooleanProperty(false), tree.get("off"));
		assertEquals(new NullProperty(), tree.get("none"));
		Map<String, Property> inner = new HashMap<String, Property>();
		inner.put("x", new ArrayProperty(Arrays.<Property> asList()));
		assertEquals(new ArrayProperty(Arrays.<Property> asList(new NumberProperty(1), new ObjectProperty(inner))), tree.get("list"));
	}

	@Test
	public void writesTreeThatParsesBackEqual() {
		Map<String, Property> map = new HashMap<String, Property>();
		map.put("s\"", new StringProperty("q\"\\/\b\f\n\r\t"));
		map.put("big", new NumberProperty(3E10));
		map.put("f", new NumberProperty(-1.5));
		map.put("a", new ArrayProperty(Arrays.asList(new BooleanProperty(true), new NullProperty(),
				new ObjectProperty(new HashMap<String, Property>()))));
		ObjectProperty tree = new ObjectProperty(map);

		// The key and value carry a quote, backslash, slash and control characters, so equality
		// checks that escaping survives a round trip.
		assertEquals(tree, JsonParser.parseJson(tree.toJson()));
		// 3E10 comes out as a plain integer, not in exponent form.
		assertEquals("30000000000", map.get("big").toJson());
	}

	@Test
	public void tokenizes() {
		assertArrayEquals(new Token[] { new OpenBrace(), new QuotedString("a"), new Colon(), new NakedString("12"), new CloseBrace() },
				Tokenizer.tokenize(" {\"a\" :\t12 }\n"));
		// An opening quote ends a naked token even without whitespace.
		assertArrayEquals(new Token[] { new NakedString("ab"), new QuotedString("c d") }, Tokenizer.tokenize("ab\"c d\""));
		assertArrayEquals(new Token[] { new NakedString("12") }, Tokenizer.tokenize("12"));
		// An unterminated string makes tokenize return null.
		assertNull(Tokenizer.tokenize("{\"open"));
	}

	@Test
	public void invalidTextGivesNull() {
		// Cases include a missing value, an empty array element, a misspelled literal, a leading
		// zero, an array at the top level, and a non-hex digit in a Unicode escape.
		for (String json : new String[] { "{\"a\"", "{\"a\":", "{\"a\":[1,,2]}", "{\"a\":tru}", "{\"a\":1 2}", "{\"a\":01}", "[1]",
				"{\"a\" 1}", "{\"a\":\"\\u00eg\"}" }) {
			assertNull(json, JsonParser.parseJson(json));
		}
	}
}
