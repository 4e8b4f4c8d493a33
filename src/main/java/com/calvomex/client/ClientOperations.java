package com.calvomex.client;

import com.calvomex.device.Device;

import java.util.Properties;

/**
 * Client lifecycle. start binds one device to a server address and port, and stop disconnects. The
 * port is a String, the same type as PORT_DEFAULT.
 */
public interface ClientOperations {
    /**
     * Start the CalvomexClient using the given properties, to communicate with the CalvomexServer at the given address:port combination.
     * 
     * @param properties - client configuration properties
     * @param device - device that notifications will come from
     * @param address - Calvomex server address
     * @param port - Calvomex server port
     * 
     * @throws ClientException - if the client cannot be started (i.e. incorrect configuration)
     */
    void start(final Properties properties, final Device device, final String address, final String port) throws ClientException;

    /**
     * Disconnect the CalvomexClient from the CalvomexServer.
     */
    void stop();
}
