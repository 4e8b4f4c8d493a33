package com.calvomex.device;

/**
 * Identifying object that uniquely identifies a partictular Device in the Calvomex platform
 */
public interface DeviceIdentifier {

}
