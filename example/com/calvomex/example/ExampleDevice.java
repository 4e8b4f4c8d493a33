package com.calvomex.example;

import com.calvomex.client.CalvomexClient;
import com.calvomex.client.ClientProperties;
import com.calvomex.device.GenericDevice;
import com.calvomex.json.NumberProperty;
import com.calvomex.json.ObjectProperty;
import com.calvomex.json.Property;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Example of a library caller: a device with fixed attributes and a settings map, which it reports
 * to the Calvomex server through a CalvomexClient until its standard input ends or a line is
 * entered. The client's settings and server.address and server.port are read from the system
 * properties.
 */
public class ExampleDevice extends GenericDevice {

    private final Map<String, Property> settings = new ConcurrentHashMap<String, Property>();

    /**
     * A device whose settings start as {"interval":30}.
     */
    public ExampleDevice() {
        settings.put("interval", new NumberProperty(30));
    }

    /**
     * Connects an ExampleDevice to server.address and server.port, and stops when a line is
     * entered or standard input ends.
     */
    public static void main(final String[] args) throws Exception {
        final Properties properties = System.getProperties();
        final CalvomexClient client = new CalvomexClient();
        client.start(properties, new ExampleDevice(), properties.getProperty(ClientProperties.ADDRESS_KEY, ClientProperties.ADDRESS_DEFAULT),
                properties.getProperty(ClientProperties.PORT_KEY, ClientProperties.PORT_DEFAULT));
        System.out.println("Connected; press Enter to stop");
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        client.stop();
    }

    @Override
    public String getSerialNumber() {
        return "EX-0001";
    }

    @Override
    public String getModel() {
        return "Example One";
    }

    @Override
    public String getManufacturer() {
        return "Example Works";
    }

    @Override
    public String getType() {
        return "thermostat";
    }

    @Override
    public String getStatus() {
        return "running";
    }

    @Override
    public String getStatusDetail() {
        return null;
    }

    @Override
    public String getFirmware() {
        return "1.0.0";
    }

    @Override
    public String getGateway() {
        return null;
    }

    @Override
    public Map<String, Property> getSettings() {
        return settings;
    }

    @Override
    public void setSettings(final Map<String, Property> newSettings) {
        System.out.println("setSettings " + new ObjectProperty(newSettings));
        settings.putAll(newSettings);
    }

    @Override
    public void actuate(final Map<String, Property> params) {
        System.out.println("actuate " + new ObjectProperty(params));
    }
}
