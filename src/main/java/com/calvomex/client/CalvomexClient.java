/*
 * Connects one Device to a server over a JSON protocol with one message per line, working in two
 * directions at once. Calls on the caller's thread (discover, notify, heartbeat) build a message,
 * which request tags with the next seq, writes through send, and then blocks on the answers queue
 * until the ack or nack with the same seq arrives. A daemon listener thread started by start reads
 * every incoming line: lines with a seq go into that queue, and the others are commands that
 * answer runs on the device and replies to through the same send. start must come before any
 * message; stop clears socket first, so later sends fail, and then closes the connection, which
 * ends the listener.
 */
package com.calvomex.client;

import com.calvomex.device.Device;
import com.calvomex.device.DeviceCommandStatus;
import com.calvomex.device.DeviceException;
import com.calvomex.device.DeviceIdentifier;
import com.calvomex.device.NotificationDeliveryCallback;
import com.calvomex.device.NullNotificationDeliveryCallback;
import com.calvomex.device.Reporter;
import com.calvomex.json.ArrayProperty;
import com.calvomex.json.JsonParser;
import com.calvomex.json.NullProperty;
import com.calvomex.json.NumberProperty;
import com.calvomex.json.ObjectProperty;
import com.calvomex.json.Property;
import com.calvomex.json.StringProperty;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects one Device to the Calvomex server, over TLS or plain TCP, and is the device's Reporter.
 * <p>
 * Each message is one JSON object on a line. The client sends {@code discover}, {@code notify} and
 * {@code heartbeat} messages, each with a {@code seq} number that the server's {@code ack} or
 * {@code nack} answer repeats. A message from the server without a {@code seq} is a command to the
 * device ({@code read}, {@code write} or {@code execute}), answered with an {@code answer} message
 * that holds its DeviceCommandStatus.
 */
public class CalvomexClient implements ClientOperations, Reporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(CalvomexClient.class);

    /** Format of the labels of Device.getCommandResourceMap */
    private static final String RESOURCE_LABEL = "[a-zA-Z0-9]+\\.[a-zA-Z0-9\\_]+";

    /** System property that names the trust store of a client that doesn't use the global SSL settings */
    private static final String TRUST_STORE_KEY = "javax.net.ssl.trustStore";

    /** The identifiers that discover returned: notify and heartbeat take no others */
    private final Set<DeviceIdentifier> identifiers = Collections.synchronizedSet(new HashSet<DeviceIdentifier>());

    /** The server's answers to this client's messages, handed from the listener to the sender */
    private final BlockingQueue<Map<String, Property>> answers = new LinkedBlockingQueue<Map<String, Property>>();

    /**
     * Non-null from a successful start until stop; volatile because the listener thread and
     * callers read it in send and checkConnected without holding this object's lock.
     */
    private volatile Socket socket;
    /**
     * Shared by the listener's replies and the callers' requests; send locks on it so that two
     * messages never interleave within one line.
     */
    private volatile Writer writer;
    private Device device;
    /**
     * Milliseconds; bounds the connect, the TLS handshake and each wait for an answer in request.
     */
    private int timeout;
    /**
     * Last seq handed out. Only request changes it, under the answers lock, so the first message a
     * client sends carries 1 and the third carries 3.
     */
    private int sequence;

    /**
     * Synchronized with stop, so a start that races another start sees the first one's socket and
     * fails with CLIENT_ALREADY_CONNECTED.
     */
    @Override
    public synchronized void start(final Properties properties, final Device device, final String address, final String port)
            throws ClientException {
        if (socket != null) {
            throw new ClientException(ClientErrorCode.CLIENT_ALREADY_CONNECTED, "The client is already started");
        }
        final Socket newSocket;
        final InetSocketAddress server;
        try {
            // A non-numeric timeout, buffer or port throws NumberFormatException, which is an
            // IllegalArgumentException, and so ends up as CLIENT_MISCONFIGURED below; for example,
            // a timeout setting of soon.
            timeout = Integer.parseInt(properties.getProperty(ClientProperties.TIMEOUT_KEY, ClientProperties.TIMEOUT_DEFAULT));
            final int buffer = Integer.parseInt(properties.getProperty(ClientProperties.BUFFER_KEY, ClientProperties.BUFFER_DEFAULT));
            final int portNumber = Integer.parseInt(port);
            // Checked here so that port 0 or 70000 is reported as a misconfiguration before any
            // socket is made.
            if (portNumber < 1 || portNumber > 65535) {
                throw new ClientException(ClientErrorCode.CLIENT_MISCONFIGURED, "Port out of range: " + port);
            }
            server = new InetSocketAddress(address, portNumber);
            // Created unconnected, so the buffer sizes can be set before connecting and connect
            // can take the timeout.
            newSocket = getSocketFactory(properties).createSocket();
            newSocket.setReceiveBufferSize(buffer);
            newSocket.setSendBufferSize(buffer);
        } catch (IllegalArgumentException | GeneralSecurityException | IOException e) {
            throw new ClientException(ClientErrorCode.CLIENT_MISCONFIGURED, e);
        }
        final BufferedReader reader;
        try {
            // Connect failures, such as refused, unreachable or timed out, are reported as
            // CLIENT_NOT_CONNECTED rather than as the settings errors above, and the half-made
            // socket is closed.
            newSocket.connect(server, timeout);
            // The handshake is forced now, under the timeout, so a certificate the client doesn't
            // trust fails start instead of the first read or write; the timeout is then cleared so
            // that the listener's readLine can wait for commands without limit.
            if (newSocket instanceof SSLSocket) {
                newSocket.setSoTimeout(timeout);
                ((SSLSocket) newSocket).startHandshake();
                newSocket.setSoTimeout(0);
            }
            reader = new BufferedReader(new InputStreamReader(newSocket.getInputStream(), StandardCharsets.UTF_8));
            writer = new OutputStreamWriter(newSocket.getOutputStream(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            close(newSocket);
            throw new ClientException(ClientErrorCode.CLIENT_NOT_CONNECTED, e);
        }
        // Only this thread reads the connection, and it also runs the device's commands, so a slow
        // read, write or execute delays the delivery of answers that a request is waiting for.
        final Thread listener = new Thread(new Runnable() {
            @Override
            public void run() {
                listen(reader);
            }
        }, "calvomex-client");
        // A daemon thread, so an open connection alone doesn't keep the JVM running.
        listener.setDaemon(true);
        // Both fields are set before the listener starts and before connected is called: the
        // listener's commands use device, and the device may call discover from connected, which
        // needs socket.
        this.device = device;
        socket = newSocket;
        listener.start();
        device.connected(this);
    }

    @Override
    public synchronized void stop() {
        // Stopping a client that is stopped or was never started does nothing.
        if (socket == null) {
            return;
        }
        final Socket closing = socket;
        // Cleared before the close, so sends already under way fail with SocketException and
        // checkConnected rejects new messages; closing the socket then ends the listener's
        // readLine.
        socket = null;
        // The device is told of the stop while the connection is still open.
        device.disconnected();
        close(closing);
    }

    @Override
    public DeviceIdentifier discover(final String ipAddress, final Integer port, final String udid, final String upc, final String oem)
            throws ClientException {
        return discover(ipAddress, port, udid, upc, oem, NullNotificationDeliveryCallback.INSTANCE);
    }

    @Override
    public DeviceIdentifier discover(final String endpoint, final Integer port, final String udid, final String upc, final String oem,
            final NotificationDeliveryCallback callback) throws ClientException {
        // Checked before the resource map is read, so a stopped client fails with
        // CLIENT_NOT_CONNECTED even when its labels are bad.
        checkConnected();
        final Map<String, Property> commands = new HashMap<String, Property>();
        // Labels are checked before anything is sent. An entry with a null ID is left out, a label
        // such as "bad label" fails the whole discover with INVALID_RESOURCE_ID, and
        // "gpio.set_pin" passes.
        final Map<String, Integer> resourceMap = device.getCommandResourceMap();
        if (resourceMap != null) {
            for (Map.Entry<String, Integer> entry : resourceMap.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                if (entry.getKey() == null || !entry.getKey().matches(RESOURCE_LABEL)) {
                    throw new ClientException(ClientErrorCode.INVALID_RESOURCE_ID, "Invalid resource label: " + entry.getKey());
                }
                commands.put(entry.getKey(), new NumberProperty(entry.getValue()));
            }
        }
        final Map<String, Property> message = message("discover");
        message.put("ipAddress", toProperty(endpoint));
        // A null port or string field is sent as JSON null rather than left out.
        message.put("port", port == null ? new NullProperty() : new NumberProperty(port));
        message.put("udid", toProperty(udid));
        message.put("upc", toProperty(upc));
        message.put("oem", toProperty(oem));
        message.put("commands", new ObjectProperty(commands));
        final Map<String, Property> answer = request(message, callback);
        // null is the nack case, for which request has already called onNotificationFailure.
        if (answer == null) {
            return null;
        }
        // An ack without a string identifier is a MESSAGE_UNSERIALIZABLE error, although the
        // callback has already been told of success.
        if (!(answer.get("identifier") instanceof StringProperty)) {
            throw new ClientException(ClientErrorCode.MESSAGE_UNSERIALIZABLE, "No identifier in the answer: " + answer);
        }
        final DeviceIdentifier identifier = new CalvomexDeviceIdentifier(((StringProperty) answer.get("identifier")).getValue());
        // Recorded so that notify and heartbeat accept this identifier; the set is kept across
        // stop and start.
        identifiers.add(identifier);
        return identifier;
    }

    @Override
    public void notify(final DeviceIdentifier identifier, final Map<Integer, String> resources) throws ClientException {
        notify(identifier, resources, NullNotificationDeliveryCallback.INSTANCE);
    }

    @Override
    public void notify(final DeviceIdentifier identifier, final Map<Integer, String> resources, final NotificationDeliveryCallback callback)
            throws ClientException {
        // message checks the connection and the identifier, and toObject checks the resources, all
        // before a seq is taken or anything is sent.
        final Map<String, Property> message = message("notify", identifier);
        message.put("resources", toObject(resources));
        request(message, callback);
    }

    @Override
    @Deprecated
    public void heartbeat(final DeviceIdentifier identifier) throws ClientException {
        heartbeat(identifier, NullNotificationDeliveryCallback.INSTANCE);
    }

    @Override
    @Deprecated
    public void heartbeat(final DeviceIdentifier identifier, final NotificationDeliveryCallback callback) throws ClientException {
        // Same as notify without resources: the message carries only its type, the identifier and
        // the seq.
        request(message("heartbeat", identifier), callback);
    }

    /**
     * TLS with the JVM's default SSL settings, TLS with an SSLContext of the configured protocol and
     * trust store, or plain TCP.
     */
    private static SocketFactory getSocketFactory(final Properties properties) throws GeneralSecurityException, IOException {
        // When SSL is off, the connection is plain TCP and none of the TLS settings below are
        // read.
        if (!Boolean.parseBoolean(properties.getProperty(ClientProperties.USESSL_KEY, ClientProperties.USESSL_DEFAULT))) {
            return SocketFactory.getDefault();
        }
        // Global mode uses the JVM-wide javax.net.ssl system properties; the other mode reads the
        // trust store path from the given Properties, which may differ from the system ones.
        if (Boolean.parseBoolean(properties.getProperty(ClientProperties.USE_GLOBAL_SSL_KEY, ClientProperties.USE_GLOBAL_SSL_DEFAULT))) {
            return SSLSocketFactory.getDefault();
        }
        final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // A trust store that can't be opened or read throws an IOException, which start reports as
        // CLIENT_MISCONFIGURED.
        try (InputStream in = new FileInputStream(properties.getProperty(TRUST_STORE_KEY, ""))) {
            trustStore.load(in, properties.getProperty(ClientProperties.SSLPASSWORD_KEY, ClientProperties.SSLPASSWORD_DEFAULT).toCharArray());
        }
        final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trustStore);
        final SSLContext context = SSLContext.getInstance(
                properties.getProperty(ClientProperties.USE_SSL_PROTOCOL_KEY, ClientProperties.USE_SSL_PROTOCOL_DEFAULT));
        // No key managers are given, so the client presents no certificate of its own; only the
        // server is checked, against the trust store.
        context.init(null, trust.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    /**
     * Hands the server's answers to the waiting sender and carries out its commands, until the
     * connection is closed.
     */
    private void listen(final BufferedReader reader) {
        try {
            String line;
            // readLine returns null when the server closes the connection; an IOException, as
            // happens after stop closes the socket, also ends the loop.
            while ((line = reader.readLine()) != null) {
                final Map<String, Property> message = JsonParser.parseJson(line);
                // A seq marks an answer to one of this client's requests; anything else, including
                // a line that parses to null, is treated as a command.
                if (message != null && message.containsKey("seq")) {
                    answers.add(message);
                } else {
                    // If the reply can't be sent, the IOException ends the listener as a closed
                    // connection would.
                    send(answer(message));
                }
            }
        } catch (IOException e) {
            LOGGER.debug("Connection closed: ", e);
        }
        LOGGER.info("Disconnected from the Calvomex server");
    }

    /**
     * Carries out one command of the server on the device. A command that can't be read is
     * answered FAILURE_INVALID_COMMAND.
     */
    private Map<String, Property> answer(final Map<String, Property> command) {
        // The reply carries only its type and status, plus resources for a read; it has no seq.
        final Map<String, Property> answer = message("answer");
        DeviceCommandStatus status = DeviceCommandStatus.SUCCESS;
        try {
            final Property type = command.get("type");
            // Comparing from the constant's side means a missing type gives false here, and so
            // FAILURE_INVALID_COMMAND, instead of a NullPointerException.
            if (new StringProperty("read").equals(type)) {
                final Set<Integer> resourceIds = new HashSet<Integer>();
                for (Property resourceId : ((ArrayProperty) command.get("resources")).getValue()) {
                    // Each element must be a NumberProperty and is narrowed to int, so
                    // {"resources":[1]} asks for ID 1; any other element throws
                    // ClassCastException, which is caught below as an invalid command.
                    resourceIds.add((int) ((NumberProperty) resourceId).getValue());
                }
                final Map<Integer, String> resources = device.read(resourceIds);
                // A null map from the device is reported as FAILURE_NO_DEVICE.
                if (resources == null) {
                    status = DeviceCommandStatus.FAILURE_NO_DEVICE;
                } else {
                    // toObject throws ClientException for a null ID or value, and that becomes
                    // FAILURE_TO_COMMUNICATE.
                    answer.put("resources", toObject(resources));
                }
            } else if (new StringProperty("write").equals(type)) {
                final Map<Integer, String> resources = new HashMap<Integer, String>();
                for (Map.Entry<String, String> entry : toStrings(command.get("resources")).entrySet()) {
                    // Member names are resource IDs in decimal text, so {"98":"x"} becomes ID 98
                    // with value x; a non-numeric name throws NumberFormatException and the
                    // command is answered as invalid.
                    resources.put(Integer.parseInt(entry.getKey()), entry.getValue());
                }
                device.write(resources);
            } else if (new StringProperty("execute").equals(type)) {
                // resource must be a number and params an object of strings; if either is missing
                // or mistyped, the cast or toStrings throws.
                device.execute((int) ((NumberProperty) command.get("resource")).getValue(), toStrings(command.get("params")));
            } else {
                status = DeviceCommandStatus.FAILURE_INVALID_COMMAND;
            }
        } catch (DeviceException e) {
            // The device chooses its own failure status by throwing a DeviceException.
            status = e.getStatus();
        } catch (ClientException e) {
            // A read whose resources can't be written
            status = DeviceCommandStatus.FAILURE_TO_COMMUNICATE;
        } catch (RuntimeException e) {
            // Missing or mistyped members, or no JSON at all
            status = DeviceCommandStatus.FAILURE_INVALID_COMMAND;
        }
        // The status is sent as the enum constant's name, such as SUCCESS or FAILURE_NO_DEVICE.
        answer.put("status", new StringProperty(status.name()));
        return answer;
    }

    /**
     * Sends one message and waits, at most client.timeout, for the server's answer to it.
     *
     * @return the answer, or null if the server refused the message
     */
    private Map<String, Property> request(final Map<String, Property> message, final NotificationDeliveryCallback callback)
            throws ClientException {
        // Holding the answers lock makes requests run one at a time, so seq numbers follow the
        // order of sending and only one thread drains the queue; no caller can take another
        // caller's answer.
        synchronized (answers) {
            final NumberProperty seq = new NumberProperty(++sequence);
            message.put("seq", seq);
            // onNotificationBegin comes before the send. Then one of exception, failure or success
            // follows, except for an answer whose type is neither ack nor nack, which throws with
            // no further callback.
            callback.onNotificationBegin();
            Map<String, Property> answer;
            try {
                send(message);
                // An answer that came after its sender stopped waiting is passed over.
                do {
                    // Each poll waits up to timeout, so stale answers arriving one after another
                    // can stretch the total wait beyond a single timeout.
                    answer = answers.poll(timeout, TimeUnit.MILLISECONDS);
                } while (answer != null && !seq.equals(answer.get("seq")));
                if (answer == null) {
                    // Raised as an IOException so that a timeout takes the same path as a failed
                    // send: onNotificationException, then CLIENT_NOT_CONNECTED.
                    throw new SocketTimeoutException("No answer within " + timeout + " ms");
                }
            } catch (IOException | InterruptedException e) {
                callback.onNotificationException(e);
                throw new ClientException(ClientErrorCode.CLIENT_NOT_CONNECTED, e);
            }
            // A nack is not an exception: the caller gets null, after onNotificationFailure has
            // been called.
            if (new StringProperty("nack").equals(answer.get("type"))) {
                callback.onNotificationFailure();
                return null;
            }
            if (!new StringProperty("ack").equals(answer.get("type"))) {
                throw new ClientException(ClientErrorCode.MESSAGE_UNSERIALIZABLE, "Unreadable answer: " + answer);
            }
            callback.onNotificationSuccess();
            return answer;
        }
    }

    /**
     * request and listen both treat an IOException from here as a lost connection.
     */
    private void send(final Map<String, Property> message) throws IOException {
        final Writer out = writer;
        // A stopped client fails with SocketException, which is an IOException, so callers need no
        // separate check.
        if (socket == null) {
            throw new SocketException("The client is stopped");
        }
        // The listener's replies and the callers' requests share this writer; locking it keeps
        // each line whole.
        synchronized (out) {
            // Member names and string values are escaped by StringProperty, so they can't add a
            // raw line break; the newline appended here ends the message.
            out.write(new ObjectProperty(message).toJson() + "\n");
            out.flush();
        }
    }

    private void checkConnected() throws ClientException {
        if (socket == null) {
            throw new ClientException(ClientErrorCode.CLIENT_NOT_CONNECTED, "The client is not started");
        }
    }

    /**
     * A new message of the given type about a device that this client discovered.
     */
    private Map<String, Property> message(final String type, final DeviceIdentifier identifier) throws ClientException {
        // The connection is checked first, so a stopped client reports CLIENT_NOT_CONNECTED even
        // for an identifier it knows.
        checkConnected();
        // Only identifiers returned by this client's discover pass, compared by value through
        // CalvomexDeviceIdentifier.equals.
        if (!identifiers.contains(identifier)) {
            throw new ClientException(ClientErrorCode.UNKNOWN_DEVICE_IDENTIFIER, "Not discovered by this client: " + identifier);
        }
        final Map<String, Property> message = message(type);
        message.put("identifier", new StringProperty(identifier.toString()));
        return message;
    }

    private static Map<String, Property> message(final String type) {
        final Map<String, Property> message = new HashMap<String, Property>();
        message.put("type", new StringProperty(type));
        return message;
    }

    private static Property toProperty(final String value) {
        return value == null ? new NullProperty() : new StringProperty(value);
    }

    /**
     * Resources as a JSON object of strings, by resource ID.
     */
    private static ObjectProperty toObject(final Map<Integer, String> resources) throws ClientException {
        // For example, {37:"on"} becomes {"37":"on"}. A null ID or value fails the whole map with
        // MESSAGE_UNSERIALIZABLE before anything is sent.
        final Map<String, Property> values = new HashMap<String, Property>();
        for (Map.Entry<Integer, String> entry : resources.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                throw new ClientException(ClientErrorCode.MESSAGE_UNSERIALIZABLE, "Resource with a null ID or value: " + entry);
            }
            values.put(entry.getKey().toString(), new StringProperty(entry.getValue()));
        }
        return new ObjectProperty(values);
    }

    /**
     * The members of a JSON object of strings, as text.
     */
    private static Map<String, String> toStrings(final Property object) {
        final Map<String, String> strings = new HashMap<String, String>();
        // A property that isn't an object, or a member that isn't a string, throws
        // ClassCastException, which answer reports as an invalid command.
        for (Map.Entry<String, Property> entry : ((ObjectProperty) object).entrySet()) {
            strings.put(entry.getKey(), ((StringProperty) entry.getValue()).getValue());
        }
        return strings;
    }

    private static void close(final Socket closing) {
        try {
            // A failed close is only logged, because stop and a failed start have nothing more to
            // do with the socket.
            closing.close();
        } catch (IOException e) {
            LOGGER.warn("Error closing the connection: ", e);
        }
    }
}
