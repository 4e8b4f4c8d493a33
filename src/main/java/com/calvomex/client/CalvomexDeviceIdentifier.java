package com.calvomex.client;

import com.calvomex.device.DeviceIdentifier;

/**
 * The DeviceIdentifier that the CalvomexClient's discover returns: the identifier that the Calvomex
 * server gave the device. Two are equal when they hold the same identifier.
 */
public class CalvomexDeviceIdentifier implements DeviceIdentifier {
    private final String identifier;

    /**
     * @param identifier - the identifier given by the Calvomex server
     */
    public CalvomexDeviceIdentifier(final String identifier) {
        this.identifier = identifier;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof CalvomexDeviceIdentifier && identifier.equals(((CalvomexDeviceIdentifier) other).identifier);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    /**
     * @return the identifier given by the Calvomex server
     */
    @Override
    public String toString() {
        return identifier;
    }
}
