package com.calvomex.json.token;

/**
 * Represents a Colon ({@code ':'}) token in JSON objects.
 * <p/>
 */
@Deprecated
public class Colon extends Token {

}
