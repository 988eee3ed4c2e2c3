/*
 * Lets tests observe outgoing alerts through an HTTP server and a WebSocket server, both on
 * loopback at ports the system picks. Every HTTP request body is appended to a list kept per path,
 * and every WebSocket text message goes to webSocketMessages. Tests build targets with url and
 * webSocketUrl, read what arrived through posts and the public list, and close stops both servers.
 */
package com.zentevo.SecurityAuditor;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/** Alert and report receivers on 127.0.0.1: HTTP paths (a path under /fail answers 500) and a WebSocket. */
public final class LocalEndpoints implements AutoCloseable {
    private final HttpServer http;
    private final WebSocketServer webSocket;
    private final Map<String, List<String>> posts = new ConcurrentHashMap<>();
    public final List<String> webSocketMessages = new CopyOnWriteArrayList<>();

    public LocalEndpoints() throws Exception {
        // Port 0 lets the system choose a free port; url reads the real port back.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every method and every path under the root context is recorded. The
            // CopyOnWriteArrayList for each path lets tests read while handler threads append.
            posts.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>())
                    .add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The -1 means no response body. Any path starting with /fail, such as /fail or
            // /failure, gets 500.
            exchange.sendResponseHeaders(path.startsWith("/fail") ? 500 : 200, -1);
            exchange.close();
        });
        http.start();
        CountDownLatch started = new CountDownLatch(1);
        webSocket = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                webSocketMessages.add(message);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        webSocket.start();
        // Waits for onStart so webSocketUrl is usable at once. The result of await is ignored, so
        // after 10 s the constructor returns even if the server has not started.
        started.await(10, TimeUnit.SECONDS);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    public String webSocketUrl() {
        return "ws://127.0.0.1:" + webSocket.getPort() + "/";
    }

    public List<String> posts(String path) {
        // A path that was never posted to yields an empty immutable list rather than null.
        return posts.getOrDefault(path, List.of());
    }

    @Override
    public void close() throws Exception {
        http.stop(0);
        webSocket.stop(1000);
    }
}
