package com.calvomex.json.token;

/**
 * Represents a {@code ','} token for use in JSON objects and arrays.
 * <p/>
 */
@Deprecated
public class Comma extends Token {

}
