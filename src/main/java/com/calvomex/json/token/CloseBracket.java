package com.calvomex.json.token;

/**
 * Represents a Close Bracket ({@code ']'}) token for JSON arrays.
 * <p/>
 */
@Deprecated
public class CloseBracket extends Token {

}
