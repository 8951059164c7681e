package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.function.Consumer;

/**
 * Stand-in for the licence server, which can't be had here. Not the real service, and it never
 * grants anything: GET <base>/challenge answers a fresh nonce and ts; every other request under
 * <base>/ is refused with {"success":false,...}. Each request is handed to the log as
 * "METHOD path body". The base is http://127.0.0.1:PORT/api.
 *
 * Run alone: java stubs/LicenseServerStub.java PORT
 */
public final class LicenseServerStub {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), System.out::println);
        System.out.println("licence server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/api");
    }

    /** Starts the stand-in on 127.0.0.1 (port 0: a free one). */
    public static HttpServer start(int port, Consumer<String> log) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", exchange -> {
            try (exchange) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String path = exchange.getRequestURI().getPath();
                log.accept(exchange.getRequestMethod() + " " + path + " " + body);
                if ("GET".equals(exchange.getRequestMethod()) && "/api/challenge".equals(path)) {
                    byte[] nonce = new byte[16];
                    RANDOM.nextBytes(nonce);
                    StringBuilder hex = new StringBuilder();
                    for (byte b : nonce) hex.append(String.format("%02x", b));
                    send(exchange, 200, "{\"nonce\":\"" + hex + "\",\"ts\":" + System.currentTimeMillis() + "}");
                } else {
                    send(exchange, 403, "{\"success\":false,\"error\":\"not granted by the licence server stand-in\"}");
                }
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
