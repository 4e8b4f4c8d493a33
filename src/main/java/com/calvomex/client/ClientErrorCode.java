/*
 * Error categories carried by ClientException and read back through getErrorCode.
 */
package com.calvomex.client;

public enum ClientErrorCode {
    CLIENT_NOT_CONNECTED,
    CLIENT_ALREADY_CONNECTED,
    CLIENT_MISCONFIGURED,
    UNKNOWN_DEVICE_IDENTIFIER,
    MESSAGE_UNSERIALIZABLE,
    INVALID_RESOURCE_ID
}
