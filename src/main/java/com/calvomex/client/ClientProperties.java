/*
 * Configuration keys for the client, each paired with a default value held as a string.
 */
package com.calvomex.client;

/**
 * Configuration properties for the CalvomexClient
 */
public interface ClientProperties {

    public static final String ADDRESS_KEY = "server.address";
    public static final String ADDRESS_DEFAULT = "iot.example";

    /**
     * The port stays a string, matching the String port parameter of ClientOperations.start.
     */
    public static final String PORT_KEY = "server.port";
    public static final String PORT_DEFAULT = "5684";

    public static final String TIMEOUT_KEY = "client.timeout";
    /**
     * The timeout and buffer defaults are decimal strings, which the reading code has to parse.
     */
    public static final String TIMEOUT_DEFAULT = "5000";

    public static final String BUFFER_KEY = "client.buffer";
    public static final String BUFFER_DEFAULT = "1024";

    public static final String USESSL_KEY = "client.use.ssl";
    /**
     * Boolean settings are held as the text true, so readers must parse them.
     */
    public static final String USESSL_DEFAULT = "true";

    public static final String SSLPASSWORD_KEY = "client.ssl.password";
    public static final String SSLPASSWORD_DEFAULT = "password";

    public static final String USE_GLOBAL_SSL_KEY = "client.use.ssl.global";
    public static final String USE_GLOBAL_SSL_DEFAULT = "true";

    public static final String USE_SSL_PROTOCOL_KEY = "client.use.ssl.protocol";
    /**
     * The protocol name uses the form that the JDK's SSLContext.getInstance accepts.
     */
    public static final String USE_SSL_PROTOCOL_DEFAULT = "TLSv1.2";
}
