package com.calvomex.device;

import com.calvomex.client.ClientException;
import com.calvomex.json.JsonParser;
import com.calvomex.json.ObjectProperty;
import com.calvomex.json.Property;
import com.calvomex.util.Function;
import com.calvomex.util.NetworkUtils;
import com.calvomex.util.SubnetUtil;

import java.net.InterfaceAddress;
import java.net.SocketException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic Device that connects Calvomex given its single ipAddress, serial number, model and manufacturer.
 */
@Deprecated
public abstract class GenericDevice implements Device {

    /**
     * Periods in milliseconds: 30 * 1000L = 30000 ms between data notifications and 10000 ms
     * between heartbeats. The L keeps the product a long.
     */
    public static final long DEFAULT_DEVICE_DATA_FREQUENCY_MILLIS = 30 * 1000L;
    public static final long DEFAULT_HEARTBEAT_FREQUENCY_MILLIS = 10 * 1000L;

    private static final Logger LOGGER = LoggerFactory.getLogger(GenericDevice.class);

    /**
     * Resource IDs used as map keys by read and write. ACTUATOR_JSON is only accepted by write,
     * and read never sends it.
     */
    private static final int FIRMWARE = 6;
    private static final int IP_ADDRESS = 100;
    private static final int SUBNET_MASK = 79;
    private static final int GATEWAY = 101;
    private static final int DATE_TIME = 103;
    private static final int TYPE = 102;
    private static final int MANUFACTURER = 20;
    private static final int MODEL = 29;
    private static final int STATUS = 37;
    private static final int STATUS_DETAIL = 38;
    private static final int GEO_LOCATION_LAT = 92;
    private static final int GEO_LOCATION_LON = 93;
    private static final int GEO_LOCATION_ALT = 94;
    private static final int SPEED = 36;
    private static final int DYNAMIC_JSON = 95;
    private static final int STATIC_JSON = 96;
    private static final int SENSOR_JSON = 97;
    private static final int SETTING_JSON = 98;
    private static final int ACTUATOR_JSON = 99;

    /**
     * Null stays null, so addToAttrs drops the entry. Otherwise 12.5 becomes "12.5" and 10000000.0
     * becomes "1.0E7".
     */
    private static final Function<Double, String> DOUBLE_TO_STRING = new Function<Double, String>() {
                @Override
                public String apply(final Double input) {
                    return input == null ? null : Double.toString(input);
                }
            };
    /**
     * A null map stays null and is omitted. Otherwise the whole map is serialized as one JSON
     * object string.
     */
    private static final Function<Map<String, Property>, String> PROPERTY_MAP_TO_JSON = new Function<Map<String, Property>, String>() {
                @Override
                public String apply(final Map<String, Property> input) {
                    return input == null ? null : new ObjectProperty(input).toJson();
                }
            };

    /**
     * Two threads, so the heartbeat and data tasks can run at the same time without one delaying
     * the other. Replaced by a fresh one on each disconnect.
     */
    private ScheduledExecutorService executorService = Executors.newScheduledThreadPool(2);

    private long heartbeatFrequencyMillis = DEFAULT_HEARTBEAT_FREQUENCY_MILLIS;
    private long deviceDataFrequencyMillis = DEFAULT_DEVICE_DATA_FREQUENCY_MILLIS;
    private DeviceIdentifier id;

    /**
     * Read only when connected schedules the tasks, so later calls do not change a running
     * schedule. The value must be positive, because scheduleWithFixedDelay rejects a zero or
     * negative delay.
     */
    public void setHeartbeatFrequencyMillis(final long frequencyMillis) {
        heartbeatFrequencyMillis = frequencyMillis;
    }

    public void setDeviceDataFrequencyMillis(final long frequencyMillis) {
        deviceDataFrequencyMillis = frequencyMillis;
    }

    @Override
    public final void connected(final Reporter reporter) {
        try {
            // Discover runs first so that id is set before either task starts. If it throws,
            // nothing is scheduled and the failure is only logged. The port sent is always 8080.
            id = reporter.discover(getIpAddress(), 8080, getSerialNumber(), getModel(), getManufacturer());
            // An initial delay of 0 makes the first run immediate. A fixed delay counts from the
            // end of each run, so a slow call pushes later runs back.
            executorService.scheduleWithFixedDelay(new HeartbeatTask(reporter), 0L, heartbeatFrequencyMillis, TimeUnit.MILLISECONDS);
            // FIXME don't just write periodically, also be notified when your data has changed and write that as well
            executorService.scheduleWithFixedDelay(new DeviceDataTask(reporter), 0L, deviceDataFrequencyMillis, TimeUnit.MILLISECONDS);
        } catch (final ClientException e) {
            LOGGER.error("Exception in Calvomex Client: ", e);
        }
    }

    @Override
    public final void disconnected() {
        // Stops later periodic runs. A shut down executor cannot be restarted, so a fresh one
        // waits for a later connected call.
        executorService.shutdown();
        executorService = Executors.newScheduledThreadPool(2);
    }

    /**
     * Sends a full read each period. The empty set is harmless because read ignores it.
     */
    private final class DeviceDataTask implements Runnable {

        private final Reporter reporter;

        private DeviceDataTask(final Reporter reporter) {
            this.reporter = reporter;
        }

        @Override
        public void run() {
            // Failures are caught and logged so the schedule keeps going. An uncaught exception
            // would cancel all later runs of this task.
            try {
                reporter.notify(id, read(new HashSet<Integer>()));
            } catch (ClientException | DeviceException e) {
                LOGGER.error("Notify failed: ", e);
            }
        }

    }

    private final class HeartbeatTask implements Runnable {

        private final Reporter reporter;

        private HeartbeatTask(final Reporter reporter) {
            this.reporter = reporter;
        }

        @Override
        public void run() {
            try {
                reporter.heartbeat(id);
            } catch (ClientException e) {
                LOGGER.error("Heartbeat failed: ", e);
            }
        }

    }

    /*
     * resourceIds not used here; all known attributes are always read
     */
    @Override
    public final Map<Integer, String> read(final Set<Integer> resourceIds) throws DeviceException {
        // Only non-null values become entries, so an absent attribute is left out rather than sent
        // as null.
        Map<Integer, String> attrs = new HashMap<Integer, String>();
        addToAttrs(attrs, DATE_TIME, getDateTime());
        addToAttrs(attrs, FIRMWARE, getFirmware());
        addToAttrs(attrs, GATEWAY, getGateway());
        addToAttrs(attrs, IP_ADDRESS, getIpAddress());
        addToAttrs(attrs, MANUFACTURER, getManufacturer());
        addToAttrs(attrs, MODEL, getModel());
        addToAttrs(attrs, STATUS, getStatus());
        addToAttrs(attrs, STATUS_DETAIL, getStatusDetail());
        addToAttrs(attrs, SUBNET_MASK, getSubnetMask());
        addToAttrs(attrs, TYPE, getType());
        addToAttrs(attrs, GEO_LOCATION_ALT, getGeoLocationAltitude(), DOUBLE_TO_STRING);
        addToAttrs(attrs, GEO_LOCATION_LAT, getGeoLocationLatitude(), DOUBLE_TO_STRING);
        addToAttrs(attrs, GEO_LOCATION_LON, getGeoLocationLongitude(), DOUBLE_TO_STRING);
        addToAttrs(attrs, SPEED, getSpeed(), DOUBLE_TO_STRING);
        addToAttrs(attrs, DYNAMIC_JSON, getDynamicProperties(), PROPERTY_MAP_TO_JSON);
        addToAttrs(attrs, SENSOR_JSON, getSensors(), PROPERTY_MAP_TO_JSON);
        addToAttrs(attrs, STATIC_JSON, getStaticProperties(), PROPERTY_MAP_TO_JSON);
        addToAttrs(attrs, SETTING_JSON, getSettings(), PROPERTY_MAP_TO_JSON);
        return attrs;
    }

    private void addToAttrs(final Map<Integer, String> attrs, final int key, final String value) {
        if (value != null) {
            attrs.put(key, value);
        }
    }

    /**
     * The converter must accept null. Both converters above map null to null.
     */
    private <T> void addToAttrs(final Map<Integer, String> attrs, final int key, final T value, final Function<T, String> converter) {
        addToAttrs(attrs, key, converter.apply(value));
    }

    /**
     *
     * @return this device's current firmware, if any
     */
    public abstract String getFirmware();

    /**
     *
     * @return this device's gateway, if any
     */
    public abstract String getGateway();

    /**
     * Returns information which can directly be placed in the Portal
     *
     * e.g. Genie II mk2
     *
     * @return this device's manufacturer
     */
    public abstract String getManufacturer();

    /**
     * Returns information which can directly be placed in the Portal
     *
     * e.g. d1a2s3f5htjgh
     *
     * @return this device's model
     */
    public abstract String getModel();

    /**
     * Returns information which can directly be placed in the Portal
     *
     * e.g. ABCD-EFGH-IJKLM
     *
     * @return this device's serial number
     */
    public abstract String getSerialNumber();

    /**
     *
     * @return current device status, which can directly be used in the Portal
     */
    public abstract String getStatus();

    /**
     *
     * @return extended information on this device's current status
     */
    public abstract String getStatusDetail();

    /**
     * Returns information which can directly be placed in the Portal
     *
     * e.g. DTG5004HD
     *
     * @return this device's type
     */
    public abstract String getType();

    /**
     *
     * @return the [current] date and time
     */
    public String getDateTime() {
        // Formatted as "EEE MMM dd HH:mm:ss zzz yyyy" in the JVM's default time zone.
        return new Date(System.currentTimeMillis()).toString();
    }

    /**
     * @return this device's IP address
     */
    public String getIpAddress() {
        InterfaceAddress interfaceAddress = getInterfaceAddress();
        return interfaceAddress == null ? null : interfaceAddress.getAddress().getHostAddress();
    }

    /**
     * @return the first IPv4 subnetmask associated with this device
     */
    public String getSubnetMask() {
        InterfaceAddress interfaceAddress = getInterfaceAddress();
        return interfaceAddress == null ? null : SubnetUtil.getSubnetFromCidrPrefix(interfaceAddress.getNetworkPrefixLength());
    }

    /**
     * Returns the first IPv4 address of the first interface that is up and not loopback, in
     * enumeration order. Returns null when nothing matches or enumeration fails.
     */
    private InterfaceAddress getInterfaceAddress() {
        try {
            return NetworkUtils.getFirstIpv4InterfaceAddress();
        } catch (SocketException e) {
            LOGGER.error("Error getting network interface: ", e);
        }
        return null;
    }

    /**
     *
     * @return this device's current altitude
     */
    public Double getGeoLocationAltitude() {
        return null;
    }

    /**
     *
     * @return this device's current latitude
     */
    public Double getGeoLocationLatitude() {
        return null;
    }

    /**
     *
     * @return this device's current longitude
     */
    public Double getGeoLocationLongitude() {
        return null;
    }

    /**
     *
     * @return map of available dynamic properties available for this device, if any
     */
    public Map<String, Property> getDynamicProperties() {
        return null;
    }

    /**
     *
     * @return map of available sensor data for this device, if any
     */
    public Map<String, Property> getSensors() {
        return null;
    }

    /**
     *
     * @return map of available settings for this device, if any
     */
    public Map<String, Property> getSettings() {
        return null;
    }

    /**
     *
     * @return map of this device's available static properties, if any
     */
    public Map<String, Property> getStaticProperties() {
        return null;
    }

    /**
     *
     * @return current speed for this device, if any
     */
    public Double getSpeed() {
        return null;
    }

    @Override
    public final void write(final Map<Integer, String> resources) throws DeviceException {
        // Every recognized key is tried before failing, so a bad SPEED value does not stop
        // settings or actuation from being applied. A DeviceException thrown by a setter
        // propagates at once and skips the remaining keys.
        boolean failed = false;
        if (resources.containsKey(SPEED)) {
            try {
                setSpeed(Double.parseDouble(resources.get(SPEED)));
            } catch (NumberFormatException e) {
                failed = true;
            }
        }
        if (resources.containsKey(SETTING_JSON)) {
            // A null result from parseJson is treated as malformed input.
            Map<String, Property> settings = JsonParser.parseJson(resources.get(SETTING_JSON));
            if (settings == null) {
                failed = true;
            } else {
                setSettings(settings);
            }
        }
        if (resources.containsKey(DYNAMIC_JSON)) {
            Map<String, Property> dynamicProperties = JsonParser.parseJson(resources.get(DYNAMIC_JSON));
            if (dynamicProperties == null) {
                failed = true;
            } else {
                setDynamicProperties(dynamicProperties);
            }
        }
        if (resources.containsKey(ACTUATOR_JSON)) {
            Map<String, Property> params = JsonParser.parseJson(resources.get(ACTUATOR_JSON));
            if (params == null) {
                failed = true;
            } else {
                actuate(params);
            }
        }
        // One FAILURE_INVALID_COMMAND covers any number of bad values and does not name the
        // failing key.
        if (failed) {
            throw new DeviceException(DeviceCommandStatus.FAILURE_INVALID_COMMAND);
        }
    }

    /**
     * No-op hooks. Subclasses override them to apply written values.
     */
    public void setDynamicProperties(final Map<String, Property> properties) throws DeviceException {
    }

    public void setSettings(final Map<String, Property> settings) throws DeviceException {
    }

    public void setSpeed(final double speed) throws DeviceException {
    }

    @Override
    public final void execute(final int resourceId, final Map<String, String> params) throws DeviceException {
        // Keys must be decimal resource IDs, for example "36" for SPEED. resourceId itself is not
        // used. A non-numeric key fails with FAILURE_INVALID_COMMAND before anything is written.
        Map<Integer, String> resources = new HashMap<Integer, String>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            try {
                resources.put(Integer.parseInt(entry.getKey()), entry.getValue());
            } catch (NumberFormatException e) {
                throw new DeviceException(DeviceCommandStatus.FAILURE_INVALID_COMMAND, e);
            }
        }
        write(resources);
    }

    public void actuate(final Map<String, Property> params) throws DeviceException {
    }

    @Override
    public final Map<String, Integer> getCommandResourceMap() {
        // Always null. The method is final, so subclasses cannot advertise commands.
        return null;
    }

}
