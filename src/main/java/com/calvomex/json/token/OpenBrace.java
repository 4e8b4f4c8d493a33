package com.calvomex.json.token;

/**
 * Represents an Open Brace ({@code '{'}) token for use in indicating the start of a JSON object.
 * <p/>
 */
@Deprecated
public class OpenBrace extends Token {

}
