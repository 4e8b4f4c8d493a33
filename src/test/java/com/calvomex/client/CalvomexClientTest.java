/*
 * Tests CalvomexClient in three ways: against CalvomexServer run as a separate JVM, whose printed
 * lines are collected and whose standard input takes typed commands; over TLS, with a key pair
 * made by keytool; and against a socket peer inside the test that replies from a script.
 * startServer launches the process and a thread that fills printed, type writes to the process's
 * input, and await and awaitMessage wait for a printed line, dropping the lines that come before
 * it. Each test that starts the process relies on stopServer to destroy it.
 */
package com.calvomex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvomex.device.Device;
import com.calvomex.device.DeviceIdentifier;
import com.calvomex.device.NotificationDeliveryCallback;
import com.calvomex.device.Reporter;
import com.calvomex.example.ExampleDevice;
import com.calvomex.json.JsonParser;
import com.calvomex.json.NumberProperty;
import com.calvomex.json.ObjectProperty;
import com.calvomex.json.Property;
import com.calvomex.json.StringProperty;
import com.calvomex.server.CalvomexServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CalvomexClientTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /** The stand-in server, run as a user runs it: what it prints, and its standard input */
    private Process server;
    /**
     * Lines from the process's standard output and error together, in order; await consumes them,
     * so a line passed over once is gone.
     */
    private final BlockingQueue<String> printed = new LinkedBlockingQueue<String>();
    /**
     * The process's standard input, written to by type.
     */
    private Writer console;

    @After
    public void stopServer() {
        // server is null when a test never started the process.
        if (server != null) {
            server.destroy();
        }
    }

    @Test
    public void joinsDeviceToStandIn() throws Exception {
        // The port that the process reports, as text, since start takes the port as a string.
        final String port = startServer();
        final ExampleDevice device = new ExampleDevice();
        final CalvomexClient client = new CalvomexClient();
        final Properties properties = new Properties();
        // Plain TCP here, because the process is started without a key store.
        properties.setProperty(ClientProperties.USESSL_KEY, "false");
        client.start(properties, device, "localhost", port);

        // The test expects the device to discover itself when connected, with ExampleDevice's
        // serial number, model and manufacturer as udid, upc and oem, and then to notify resources
        // 102 and 6 with its type and firmware.
        final Map<String, Property> discover = awaitMessage("discover");
        assertEquals(new StringProperty("EX-0001"), discover.get("udid"));
        assertEquals(new StringProperty("Example One"), discover.get("upc"));
        assertEquals(new StringProperty("Example Works"), discover.get("oem"));
        final Map<String, Property> notify = awaitMessage("notify");
        final ObjectProperty resources = (ObjectProperty) notify.get("resources");
        assertEquals(new StringProperty("thermostat"), resources.get("102"));
        assertEquals(new StringProperty("1.0.0"), resources.get("6"));

        // Escaped twice, once for Java and once for JSON: the server receives resource 98 whose
        // value is the text {"mode":"eco"}, and the device's settings are expected to gain the
        // mode member.
        type("{\"type\":\"write\",\"resources\":{\"98\":\"{\\\"mode\\\":\\\"eco\\\"}\"}}");
        await("\"status\":\"SUCCESS\"");
        assertEquals(new StringProperty("eco"), device.getSettings().get("mode"));
        // The value {mode is not JSON; the reply is expected to say FAILURE_INVALID_COMMAND while
        // the client keeps running.
        type("{\"type\":\"write\",\"resources\":{\"98\":\"{mode\"}}");
        await("\"status\":\"FAILURE_INVALID_COMMAND\"");
        // The same kind of settings text, given through execute on resource 98, is expected to
        // change mode again.
        type("{\"type\":\"execute\",\"resource\":98,\"params\":{\"98\":\"{\\\"mode\\\":\\\"cool\\\"}\"}}");
        await("\"status\":\"SUCCESS\"");
        assertEquals(new StringProperty("cool"), device.getSettings().get("mode"));

        try {
            // A second start on a running client must fail without touching its connection.
            client.start(properties, device, "localhost", port);
            fail();
        } catch (ClientException e) {
            assertEquals(ClientErrorCode.CLIENT_ALREADY_CONNECTED, e.getErrorCode());
        }
        client.stop();
        try {
            // After stop, notify fails on the connection check before the identifier is looked at,
            // even though this identifier was discovered.
            client.notify(new CalvomexDeviceIdentifier(((StringProperty) notify.get("identifier")).getValue()),
                    Collections.singletonMap(37, "on"));
            fail();
        } catch (ClientException e) {
            assertEquals(ClientErrorCode.CLIENT_NOT_CONNECTED, e.getErrorCode());
        }

        // Started again, the same device reports again.
        client.start(properties, device, "localhost", port);
        // The same client object accepts start after stop, and the device discovers and notifies
        // again.
        awaitMessage("discover");
        awaitMessage("notify");
        client.stop();
    }

    @Test
    public void connectsOverTlsByDefault() throws Exception {
        // A self-signed RSA key pair for CN=localhost, so the server's name matches; the same
        // PKCS12 file serves as the server's key store and the client's trust store.
        final String keyStore = new File(folder.getRoot(), "server.p12").getPath();
        final Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", "calvomex", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", keyStore,
                "-storepass", "password").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // JVM-wide settings, read by the client's global TLS mode; they stay set for the rest of
        // this JVM.
        System.setProperty("javax.net.ssl.trustStore", keyStore);
        System.setProperty("javax.net.ssl.trustStorePassword", "password");
        final String port = startServer(keyStore, "password");

        final CalvomexClient client = new CalvomexClient();
        // With empty Properties, the test expects the defaults to choose TLS with the global
        // settings set above.
        client.start(new Properties(), new ExampleDevice(), "localhost", port);
        assertEquals(new StringProperty("EX-0001"), awaitMessage("discover").get("udid"));
        client.stop();

        // Without the global settings, the default protocol connects too.
        final Properties own = new Properties();
        own.setProperty(ClientProperties.USE_GLOBAL_SSL_KEY, "false");
        // In this mode getSocketFactory reads the trust store path from the given Properties
        // rather than the system ones, so it is set again here.
        own.setProperty("javax.net.ssl.trustStore", keyStore);
        client.start(own, new ExampleDevice(), "localhost", port);
        awaitMessage("discover");
        client.stop();
    }

    @Test
    public void startRefusesBadSettingsAndUnreachableServers() throws Exception {
        // The three cases are a non-numeric timeout, port 0 and a trust store file that doesn't
        // exist; each fails before start uses the device.
        assertStartFails(ClientErrorCode.CLIENT_MISCONFIGURED, "5684", ClientProperties.TIMEOUT_KEY, "soon");
        assertStartFails(ClientErrorCode.CLIENT_MISCONFIGURED, "0");
        assertStartFails(ClientErrorCode.CLIENT_MISCONFIGURED, "5684", ClientProperties.USESSL_KEY, "true",
                ClientProperties.USE_GLOBAL_SSL_KEY, "false", "javax.net.ssl.trustStore", new File(folder.getRoot(), "none").getPath());

        // Binding to port 0 picks a free port, and closing it leaves nothing listening there, so
        // the connect is expected to fail.
        final ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        final ClientException e = assertStartFails(ClientErrorCode.CLIENT_NOT_CONNECTED, String.valueOf(closed.getLocalPort()));
        // The cause carries the exception from the failed connect.
        assertNotNull(e.getCause());
    }

    @Test
    public void reportsErrorsAndDeliveryStages() throws Exception {
        final ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        // Sends a read command, then answers each message with the next line, its seq filled in;
        // null answers nothing.
        final String[] script = { "{\"type\":\"ack\",\"seq\":SEQ,\"identifier\":\"d1\"}", "{\"type\":\"nack\",\"seq\":SEQ}",
            "{\"type\":\"ack\",\"seq\":SEQ}", null };
        // The peer thread; it records every line the client sends in received.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = peer.accept()) {
                    final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    final Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                    // Sent at once, so the client's listener replies to this read before the test
                    // sends anything; the reply has no seq and uses no script entry.
                    out.write("{\"type\":\"read\",\"resources\":[1]}\n");
                    out.flush();
                    int next = 0;
                    String line;
                    while ((line = in.readLine()) != null) {
                        received.add(line);
                        final Property seq = JsonParser.parseJson(line).get("seq");
                        // Lines with a seq are requests, and each takes the next script entry in
                        // turn, so the script's order must match the order in which requests reach
                        // the connection.
                        final String answer = seq == null ? null : script[next++];
                        if (answer != null) {
                            // The request's own seq is copied into the reply, so request's
                            // matching loop accepts it.
                            out.write(answer.replace("SEQ", seq.toJson()) + "\n");
                            out.flush();
                        }
                    }
                } catch (IOException e) {
                    // the test has ended
                }
            }
        }).start();

        final Map<String, Integer> commands = new HashMap<String, Integer>();
        // Has a space and no dot, so it fails RESOURCE_LABEL before anything is sent and before
        // onNotificationBegin is called.
        commands.put("bad label", 1);
        final Properties properties = new Properties();
        properties.setProperty(ClientProperties.USESSL_KEY, "false");
        // 300 ms bounds the wait of the final heartbeat, whose script entry is null.
        properties.setProperty(ClientProperties.TIMEOUT_KEY, "300");
        final CalvomexClient client = new CalvomexClient();
        client.start(properties, new Device() {
            @Override
            public void connected(final Reporter reporter) {
            }

            @Override
            public void disconnected() {
            }

            @Override
            public Map<Integer, String> read(final Set<Integer> resourceIds) {
                // Returning null makes the client reply FAILURE_NO_DEVICE to the read command.
                return null;
            }

            @Override
            public void write(final Map<Integer, String> resources) {
            }

            @Override
            public void execute(final int resourceId, final Map<String, String> params) {
            }

            @Override
            public Map<String, Integer> getCommandResourceMap() {
                return commands;
            }
        }, "localhost", String.valueOf(peer.getLocalPort()));
        // The first line received is the reply to the read command.
        assertTrue(received.poll(5, TimeUnit.SECONDS).contains("\"status\":\"FAILURE_NO_DEVICE\""));

        final StringBuilder stages = new StringBuilder();
        final NotificationDeliveryCallback callback = new NotificationDeliveryCallback() {
            @Override
            public void onNotificationBegin() {
                stages.append("begin ");
            }

            @Override
            public void onNotificationException(final Exception e) {
                stages.append("exception ");
            }

            @Override
            public void onNotificationSuccess() {
                stages.append("success ");
            }

            @Override
            public void onNotificationFailure() {
                stages.append("failure ");
            }
        };
        try {
            client.discover("127.0.0.1", 8080, "udid", "upc", "oem", callback);
            fail();
        } catch (ClientException e) {
            assertEquals(ClientErrorCode.INVALID_RESOURCE_ID, e.getErrorCode());
        }
        // getCommandResourceMap returns this same map object, so changing it changes what the next
        // discover sends.
        commands.clear();
        commands.put("gpio.set_pin", 5);
        // An entry with a null ID is dropped from commands instead of failing the discover.
        commands.put("left.out", null);
        final DeviceIdentifier identifier = client.discover("127.0.0.1", 8080, "udid", "upc", "oem", callback);
        assertEquals(new CalvomexDeviceIdentifier("d1"), identifier);
        // The failed discover sent nothing, so the next line received is this discover, whose
        // commands hold only gpio.set_pin.
        assertEquals(Collections.singletonMap("gpio.set_pin", new NumberProperty(5)),
                JsonParser.parseJson(received.poll(5, TimeUnit.SECONDS)).get("commands"));

        try {
            // d2 was never returned by discover, so it is rejected before sending and no script
            // entry is used.
            client.notify(new CalvomexDeviceIdentifier("d2"), Collections.singletonMap(37, "on"));
            fail();
        } catch (ClientException e) {
            assertEquals(ClientErrorCode.UNKNOWN_DEVICE_IDENTIFIER, e.getErrorCode());
        }
        try {
            // A null value fails in toObject before a seq is taken.
            client.notify(identifier, Collections.<Integer, String> singletonMap(37, null));
            fail();
        } catch (ClientException e) {
            assertEquals(ClientErrorCode.MESSAGE_UNSERIALIZABLE, e.getErrorCode());
        }
        // Receives the nack, returns normally and records failure.
        client.notify(identifier, Collections.singletonMap(37, "on"), callback);
        try {
            // Receives an ack without an identifier; this overload's callback records nothing.
            client.discover("127.0.0.1", 8080, "udid", "upc", "oem");
            fail();
        } catch (ClientException e) {
            assertEquals(ClientErrorCode.MESSAGE_UNSERIALIZABLE, e.getErrorCode());
        }
        try {
            // Receives no answer: the 300 ms poll ends empty and the timeout becomes
            // CLIENT_NOT_CONNECTED.
            client.heartbeat(identifier, callback);
            fail();
        } catch (ClientException e) {
            assertEquals(ClientErrorCode.CLIENT_NOT_CONNECTED, e.getErrorCode());
        }
        // One begin for each request that reached request with this callback: discover, notify and
        // heartbeat, in that order.
        assertEquals("begin success begin failure begin exception ", stages.toString());
        client.stop();
        peer.close();
    }

    /**
     * settings are key and value pairs applied after SSL is set to false, so a pair can turn TLS
     * back on; the exception is returned so callers can check more than its code.
     */
    private static ClientException assertStartFails(final ClientErrorCode code, final String port, final String... settings) {
        final Properties properties = new Properties();
        properties.setProperty(ClientProperties.USESSL_KEY, "false");
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        try {
            // A null device is enough here, because every failure tested happens before start uses
            // the device.
            new CalvomexClient().start(properties, null, "localhost", port);
        } catch (ClientException e) {
            assertEquals(code, e.getErrorCode());
            return e;
        }
        throw new AssertionError("started");
    }

    /**
     * Starts the stand-in on a free port, with the given key store and password if any.
     *
     * @return the port
     */
    private String startServer(final String... keyStore) throws Exception {
        // Runs CalvomexServer's main in a new JVM with this test's class path, the port argument
        // 0, and the key store path and password when they are given.
        final List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), CalvomexServer.class.getName(), "0"));
        command.addAll(Arrays.asList(keyStore));
        // Error output is merged into standard output, so printed sees both.
        server = new ProcessBuilder(command).redirectErrorStream(true).start();
        console = new OutputStreamWriter(server.getOutputStream(), StandardCharsets.UTF_8);
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String line;
                    while ((line = out.readLine()) != null) {
                        printed.add(line);
                    }
                } catch (IOException e) {
                    // the stand-in has ended
                }
            }
        }).start();
        // The test expects the line to begin with this text: "Listening on port 41234" splits into
        // four words, and the fourth, at index 3, is the port.
        return await("Listening on port ").split(" ")[3];
    }

    private void type(final String line) throws IOException {
        // The newline ends the line the process reads, and the flush sends it at once.
        console.write(line + "\n");
        console.flush();
    }

    /**
     * Waits for the stand-in to print a line holding the given text, passing over the others.
     */
    private String await(final String text) throws InterruptedException {
        String line;
        do {
            // Each poll waits up to 10 seconds; if the process stays silent, the test fails with
            // the awaited text in its message.
            line = printed.poll(10, TimeUnit.SECONDS);
            assertNotNull("Not printed: " + text, line);
        } while (!line.contains(text));
        return line;
    }

    /**
     * Waits for the stand-in to receive a message of the given type.
     */
    private Map<String, Property> awaitMessage(final String type) throws InterruptedException {
        // The first two characters of the matching printed line are dropped, and the rest is
        // parsed as the message.
        return JsonParser.parseJson(await("\"type\":\"" + type + "\"").substring(2));
    }
}
