package com.calvomex.json.token;

/**
 * Represents an Open Bracket ({@code '['}) token for use in indicating the start of a JSON array.
 * <p/>
 */
@Deprecated
public class OpenBracket extends Token {

}
