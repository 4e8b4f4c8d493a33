/*
 * Checks that ExampleDevice.execute refuses a command map keyed by something other than a resource
 * identifier, throwing DeviceException with an invalid-command status.
 */
package com.calvomex.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.calvomex.example.ExampleDevice;

import java.util.Collections;

import org.junit.Test;

public class GenericDeviceTest {

    @Test
    public void executeRefusesKeysThatAreNoResourceIds() {
        try {
            new ExampleDevice().execute(99, Collections.singletonMap("on", "1"));
            // Runs only if execute returns normally.
            fail();
        } catch (DeviceException e) {
            assertEquals(DeviceCommandStatus.FAILURE_INVALID_COMMAND, e.getStatus());
        }
    }
}
