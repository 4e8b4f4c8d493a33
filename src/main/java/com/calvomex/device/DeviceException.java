/*
 * Checked exception a Device throws from read, write or execute, tagged with a DeviceCommandStatus
 * that getStatus returns.
 */
package com.calvomex.device;

public class DeviceException extends Exception {
    private static final long serialVersionUID = 2429657096392728538L;
    private final DeviceCommandStatus status;

    /**
     * Leaves the message and cause null, so the status alone describes the failure.
     */
    public DeviceException(final DeviceCommandStatus status) {
        this.status = status;
    }

    public DeviceException(final DeviceCommandStatus status, final Exception e) {
        super(e);
        this.status = status;
    }

    public DeviceException(final DeviceCommandStatus status, final String message, final Exception e) {
        super(message, e);
        this.status = status;
    }

    public DeviceCommandStatus getStatus() {
        return status;
    }
}
