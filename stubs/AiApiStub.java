package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for an OpenAI-style AI chat-completions API, which can't be had here. Not the real
 * service: it answers POST .../chat/completions on 127.0.0.1 with the last message's own text,
 * as SSE chunks (choices[0].delta.content) and "data: [DONE]" when the body asks for
 * "stream":true, else as one JSON body (choices[0].message.content). It answers 401 when the
 * Authorization Bearer key is not the one it was started with; started in its no-stream mode,
 * it refuses a streaming request with 400 and a body that names stream.
 *
 * Run alone: java stubs/AiApiStub.java PORT KEY [nostream]
 */
public final class AiApiStub {
    private static final Pattern STREAM = Pattern.compile("\"stream\"\\s*:\\s*true");
    private static final Pattern UNIT = Pattern.compile("\\\\u[0-9a-fA-F]{4}|\\\\.|.", Pattern.DOTALL);
    private static final Pattern CONTENT = Pattern.compile("\"content\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args.length > 2 && "nostream".equals(args[2]));
        System.out.println("AI API stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/v1/chat/completions");
    }

    /** Starts the stand-in on 127.0.0.1 (port 0: a free one). */
    public static HttpServer start(int port, String key, boolean noStream) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (!exchange.getRequestURI().getPath().endsWith("/chat/completions")
                        || !"POST".equals(exchange.getRequestMethod())) {
                    send(exchange, 404, "application/json", "{\"error\":{\"message\":\"not found\"}}");
                } else if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    send(exchange, 401, "application/json", "{\"error\":{\"message\":\"invalid api key\"}}");
                } else if (!STREAM.matcher(body).find()) {
                    // The reply carries only choices[0].message, without the id, model, usage and
                    // finish_reason fields the real API returns.
                    send(exchange, 200, "application/json",
                            "{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":\"" + lastContent(body) + "\"}}]}");
                } else if (noStream) {
                    send(exchange, 400, "application/json", "{\"error\":{\"message\":\"stream is not supported\"}}");
                } else {
                    StringBuilder sse = new StringBuilder();
                    // Every answer streams as exactly three chunks, empty ones for texts under
                    // three characters, with no role chunk or finish_reason; the real API streams
                    // many token-sized chunks.
                    for (String piece : pieces(lastContent(body))) {
                        sse.append("data: {\"choices\":[{\"delta\":{\"content\":\"").append(piece).append("\"}}]}\n\n");
                    }
                    send(exchange, 200, "text/event-stream", sse.append("data: [DONE]\n\n").toString());
                }
            }
        });
        server.start();
        return server;
    }

    /** The last "content" string of the request, still JSON-escaped. */
    private static String lastContent(String body) {
        Matcher m = CONTENT.matcher(body);
        String last = "";
        while (m.find()) last = m.group(1);
        return last;
    }

    /** The escaped text in three pieces, cut between characters, never inside an escape. */
    private static List<String> pieces(String text) {
        List<String> units = new ArrayList<>();
        Matcher m = UNIT.matcher(text);
        while (m.find()) units.add(m.group());
        List<String> out = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            out.add(String.join("", units.subList(units.size() * i / 3, units.size() * (i + 1) / 3)));
        }
        return out;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
