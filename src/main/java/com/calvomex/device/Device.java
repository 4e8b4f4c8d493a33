package com.calvomex.device;

import java.util.Map;
import java.util.Set;

/**
 * Contract a device implements. The Reporter given to connected is how the device sends discover,
 * notify and heartbeat calls back to the server. read may return null instead of a map. execute
 * reports failure through DeviceException, whose status is a DeviceCommandStatus. Keys returned by
 * getCommandResourceMap must match [a-zA-Z0-9]+\.[a-zA-Z0-9\_]+, and entries with a null value are
 * ignored. Each value is the resource ID that label executes.
 */
public interface Device {

    /**
     * In this event, the processing of the code that instantiates your Device should continue. Your Device should connect to the appropriate
     * resource (if any) and begin reading devices asynchronously, calling the notify method on reporter whenever an update has been detected.
     *
     * The Client may choose to shutdown all commands with FAILURE_NO_DEVICE for your device at any time it chooses.
     * 
     * @param reporter - Jewel will stay running for the duration that it deems necessary, and will most likely become defunct afterwards.
     */
    void connected(final Reporter reporter);

    /**
     * Device should reach into its Reporter and remove any persistent references that it can. It should close any connections it has open.
     * It should also flush any logs that it has.
     */
    void disconnected();

    /**
     * Read the specified resource IDs from this Device.
     * 
     * @param   resourceIds - resource IDs that should be read
     * 
     * @return  A Map from Resource IDs to Resource Attributes, or null if Client is not connected, or it affirmitively answered that you do
     *          not have a Device plugged in.
     * 
     * @throws DeviceException - when the read fails
     */
    Map<Integer, String> read(final Set<Integer> resourceIds) throws DeviceException;

    /**
     * Writes certain attributes of the given resources to the appropriate CalvomexResources on the Calvomex server.
     * 
     * @param resources - Map of Resource IDs to Attributes
     * 
     * @throws DeviceException - when the write fails
     */
    void write(final Map<Integer, String> resources) throws DeviceException;

    /**
     * @param resourceId    - not the name of the argument, but the name of the custom Resource in the Calvomex portal.  For example, if you
     *                        create a Resource named "GPIO" in the Calvomex portal, you could get the resourceId in the Client using the
     *                        response from a REST call to the Resources section of Calvomex.
     * @param params        - arguments that should be passed to the Resource when it is executed.
     * 
     * @throws DeviceException - in the event that execution fails.  1st value in the PackagedMessage will come from CommandStatus
     */
    void execute(final int resourceId, final Map<String, String> params) throws DeviceException;

    /**
     * Even if you haven't used the serializable Resource interface, you must return the full Map of Command'd capabilities from this method
     * when Jewel asks for it.  Include CommandResource.GENERIC_COMMAND if your Client has any Resources attached to the device.
     * 
     * @return key is a String label of the function that the user can execute.  Calvomex creates a format like "module.function_name" when it
     *         discovers new functions.  Must match the format of [a-zA-Z0-9]+\.[a-zA-Z0-9\_]+ . Will ignore any key in the map that has a null
     *         value. Value is the Resource ID that that function will execute.
     */
    Map<String, Integer> getCommandResourceMap();

}
