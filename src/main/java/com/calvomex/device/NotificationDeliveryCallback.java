/*
 * Hooks passed to Reporter calls to observe how discovery, notification or heartbeat messages are
 * delivered.
 */
package com.calvomex.device;

public interface NotificationDeliveryCallback {

    void onNotificationBegin();

    void onNotificationException(final Exception e);

    void onNotificationSuccess();

    void onNotificationFailure();

}
