// STAND-IN for the Calvomex server, which can't be had here (see README.md).
package com.calvomex.server;

import com.calvomex.json.JsonParser;
import com.calvomex.json.Property;
import com.calvomex.json.StringProperty;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the Calvomex server, which can't be had here: it is not the real server, only enough
 * of one to run the CalvomexClient against.
 * <p>
 * Usage: {@code CalvomexServer port [keyStore password]}. With a key store it listens over TLS,
 * without one over plain TCP; port 0 takes a free port. It prints each message it receives,
 * answers discover with a fresh identifier, acknowledges notify and heartbeat from identifiers it
 * gave and refuses others, and sends each line typed on its standard input to the device that
 * connected last.
 */
public class CalvomexServer {

    private static final Set<String> IDENTIFIERS = Collections.synchronizedSet(new HashSet<String>());

    private static volatile Writer device;

    /**
     * @param args - port [keyStore password]
     */
    public static void main(final String[] args) throws Exception {
        final ServerSocket server;
        if (args.length > 2) {
            final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(args[1])) {
                keyStore.load(in, args[2].toCharArray());
            }
            final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, args[2].toCharArray());
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            server = context.getServerSocketFactory().createServerSocket(Integer.parseInt(args[0]));
        } else {
            server = new ServerSocket(Integer.parseInt(args[0]));
        }
        System.out.println("Listening on port " + server.getLocalPort() + (args.length > 2 ? " over TLS" : ""));
        final Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        serve(server.accept());
                    } catch (IOException e) {
                        System.out.println("Accept failed: " + e);
                    }
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();

        final BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            if (device == null) {
                System.out.println("No device connected");
            } else {
                try {
                    send(device, line);
                } catch (IOException e) {
                    System.out.println("Send failed: " + e);
                }
            }
        }
    }

    /**
     * Reads one device's messages on a thread of its own until it disconnects.
     */
    private static void serve(final Socket socket) {
        final Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    final Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                    device = out;
                    String line;
                    while ((line = in.readLine()) != null) {
                        System.out.println("< " + line);
                        answer(out, JsonParser.parseJson(line));
                    }
                } catch (IOException e) {
                    System.out.println("Connection failed: " + e);
                }
                System.out.println("Device disconnected");
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    private static void answer(final Writer out, final Map<String, Property> message) throws IOException {
        final Property type = message == null ? null : message.get("type");
        if (new StringProperty("discover").equals(type)) {
            final String identifier = UUID.randomUUID().toString();
            IDENTIFIERS.add(identifier);
            send(out, "{\"type\":\"ack\",\"seq\":" + message.get("seq") + ",\"identifier\":\"" + identifier + "\"}");
        } else if (new StringProperty("notify").equals(type) || new StringProperty("heartbeat").equals(type)) {
            final Property identifier = message.get("identifier");
            final boolean known = identifier instanceof StringProperty && IDENTIFIERS.contains(((StringProperty) identifier).getValue());
            send(out, "{\"type\":\"" + (known ? "ack" : "nack") + "\",\"seq\":" + message.get("seq") + "}");
        }
    }

    private static void send(final Writer out, final String line) throws IOException {
        synchronized (out) {
            out.write(line + "\n");
            out.flush();
        }
    }
}
