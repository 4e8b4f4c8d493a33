/*
 * Outcome of a device command, carried by DeviceException as its status.
 */
package com.calvomex.device;

public enum DeviceCommandStatus {
    SUCCESS,
    FAILURE_NO_DEVICE,
    FAILURE_INVALID_COMMAND,
    FAILURE_TO_COMMUNICATE,
    FAILURE_EXECUTION_FAILED;
}
