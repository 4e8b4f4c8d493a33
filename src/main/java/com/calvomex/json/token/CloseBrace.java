package com.calvomex.json.token;

/**
 * Represents a Close Brace ({@code '}'}) token for JSON objects.
 * <p/>
 */
@Deprecated
public class CloseBrace extends Token {

}
