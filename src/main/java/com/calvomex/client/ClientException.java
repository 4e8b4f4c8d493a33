/*
 * Checked exception that pairs a ClientErrorCode with a message or a wrapped cause, so callers can
 * branch on the code.
 */
package com.calvomex.client;

/**
 * An exception occurred in the CalvomexClient.
 */
public class ClientException extends Exception {
    private static final long serialVersionUID = -4048891495612313126L;
    private final ClientErrorCode code;

    public ClientException(ClientErrorCode code, String error) {
        super(error);
        this.code = code;
    }

    /**
     * Takes its message from the wrapped exception's toString when a cause is given.
     */
    public ClientException(ClientErrorCode code, Exception e) {
        super(e);
        this.code = code;
    }

    public ClientErrorCode getErrorCode() {
        return code;
    }
}
