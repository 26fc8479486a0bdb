/*
 * Stand-in for the app's servers (www.shop.example, ios.shop.example, mobi.push-host.example,
 * www.geoalert.example, mobi.geoalert.example), which can't be had here. It serves the files of a
 * folder by host and path, <root>/<host>/<path>, over http on 127.0.0.1:80 and https on
 * 127.0.0.1:443, and answers 404 for what the folder lacks. The app reaches it through settings
 * only: stubs/hosts as jdk.net.hosts.file, and its key (made by scripts/prepare-android.sh) as
 * javax.net.ssl.trustStore.
 */
package com.telromex.host;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    private static File root;
    private static final Map<String, Headers> lastRequestHeaders = new ConcurrentHashMap<>();

    private StandInServer() {
    }

    /** Starts serving root, once in a JVM; later calls serve the same folder. */
    public static synchronized File start(File root) throws Exception {
        if (StandInServer.root != null) {
            return StandInServer.root;
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", StandInServer::serve);
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "stand-in server");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
        StandInServer.root = root;
        return root;
    }

    /** The headers of the last request for http(s)://host/path. */
    public static Headers lastRequestHeaders(String host, String path) {
        return lastRequestHeaders.get(host + path);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        lastRequestHeaders.put(host + path, exchange.getRequestHeaders());
        File file = new File(new File(root, host), path);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            // no type by name: a client that maps image types to decoders of its own gets the bytes
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, file.length());
            Files.copy(file.toPath(), out);
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }
}
