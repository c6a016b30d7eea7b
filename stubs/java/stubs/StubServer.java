/*
 * Stand-in for the outside servers that the app names (its licence API, its backend, the playlist and
 * movie sites): one HTTPS server on port 443 and one HTTP server on port 80 of this machine. The hosts
 * file stubs/hosts points those names here and stubs/truststore.p12 makes the JVM trust stubs/server.p12.
 * Each stand-in registers its paths in start(); none of them is part of the app.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;

public final class StubServer {
    private static final List<HttpServer> servers = new ArrayList<>();

    private StubServer() {
    }

    /** Starts both servers once; later calls return at once. */
    @SuppressWarnings("unchecked")
    public static synchronized void start() throws Exception {
        if (!servers.isEmpty()) return;
        // Each Robolectric sandbox loads its own copy of this class; the servers of the first one are
        // kept in the JVM's properties, so that a later copy uses them instead of binding the ports again.
        Object started = System.getProperties().get("stubs.servers");
        if (started != null) {
            servers.addAll((List<HttpServer>) started);
            return;
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.setExecutor(Executors.newCachedThreadPool());
            servers.add(server);
        }
        for (HttpServer server : servers) server.start();
        System.getProperties().put("stubs.servers", new ArrayList<>(servers));
    }

    /** Registers a handler for a path on both servers; a path registered before keeps its handler. */
    public static void route(String path, HttpHandler handler) {
        for (HttpServer server : servers) {
            try {
                server.createContext(path, handler);
            } catch (IllegalArgumentException registeredBefore) {
                // A stand-in's register() ran before on these servers.
            }
        }
    }

    public static File dir() {
        String base = System.getProperty("stubs.dir", "stubs");
        return new File(base);
    }

    /** The request's query parameters, decoded, in their order. */
    public static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String part : raw.split("&")) {
            String[] pair = part.split("=", 2);
            query.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
        }
        return query;
    }

    public static void reply(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    public static void reply(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        reply(exchange, status, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir(), "server.p12"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        // The server's TLS runs on Conscrypt, the provider that App.onCreate puts first: the JDK's
        // own TLS engine, once Conscrypt is provider 1, fails in its first handshake (it asks
        // Conscrypt for EC parameters of binary curves, which Conscrypt does not handle).
        SSLContext context = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
