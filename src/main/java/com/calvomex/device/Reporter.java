package com.calvomex.device;

import com.calvomex.client.ClientException;

import java.util.Map;

/**
 * View the CalvomexClient's connection to the PlatformE server from the device's point-of-view
 */
public interface Reporter {

    /**
     * Tell Calvomex about a new device
     * 
     * @param ipAddress         - IP address for this device
     * @param port              - port for this device
     * @param udid              - serial number for this device
     * @param upc               - model for this device
     * @param oem               - manufacturer for this device
     * 
     * @return a DeviceIdentifier that represents this device in Calvomex
     * 
     * @throws ClientException - if the client cannot discover this device
     */
    DeviceIdentifier discover(String ipAddress, Integer port, String udid, String upc, String oem) throws ClientException;

    /**
     * Tell Calvomex about a new device
     *
     * @param endpoint          - IP address for this device
     * @param port              - port for this device
     * @param udid              - serial number for this device
     * @param upc               - model for this device
     * @param oem               - manufacturer for this device
     * @param callback          - callback to handle discovery responses
     * 
     * @return a DeviceIdentifier that represents this device in Calvomex
     * 
     * @throws ClientException - if the client cannot discover this device
     */
    DeviceIdentifier discover(String endpoint, Integer port, String udid, String upc, String oem,
            NotificationDeliveryCallback callback) throws ClientException;

    /**
     * Notify that the attributes for the CalvomexResources for the given device have changed
     * 
     * @param identifier    - DeviceIdentifier received by a discover call
     * @param resources     - new attributes
     * 
     * @throws ClientException - if the client cannot notify this device
     */
    void notify(DeviceIdentifier identifier, Map<Integer, String> resources) throws ClientException;

    /**
     * Notify that the attributes for the CalvomexResources for the given device have changed
     * 
     * @param identifier    - DeviceIdentifier received by a discover call
     * @param resources     - new attributes
     * @param callback      - callback to handle notification responses
     * 
     * @throws ClientException - if the client cannot notify this device
     */
    void notify(DeviceIdentifier identifier, Map<Integer, String> resources, NotificationDeliveryCallback callback)
            throws ClientException;

    /**
     * Communicate a heartbeat to Calvomex on behalf of the given device
     * 
     * @param identifier - DeviceIdentifier received by a discover call
     * 
     * @throws ClientException - if the client cannot heartbeat this device
     */
    @Deprecated
    void heartbeat(DeviceIdentifier identifier) throws ClientException;

    /**
     * Communicate a heartbeat to Calvomex on behalf of the given device
     * 
     * @param identifier    - DeviceIdentifier received by a discover call
     * @param callback      - callback to handle heartbeat responses
     *
     * @throws ClientException - if the client cannot heartbeat this device
     */
    @Deprecated
    void heartbeat(DeviceIdentifier identifier, NotificationDeliveryCallback callback) throws ClientException;

}
