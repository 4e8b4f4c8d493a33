/*
 * Single-instance NotificationDeliveryCallback in which each method does nothing, for callers that
 * must pass a callback but ignore delivery outcomes.
 */
package com.calvomex.device;

public enum NullNotificationDeliveryCallback implements NotificationDeliveryCallback {

    INSTANCE;

    @Override
    public void onNotificationBegin() {
    }

    @Override
    public void onNotificationException(final Exception e) {
    }

    @Override
    public void onNotificationSuccess() {
    }

    @Override
    public void onNotificationFailure() {
    }

}
