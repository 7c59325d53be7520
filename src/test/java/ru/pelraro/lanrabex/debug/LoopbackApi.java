package ru.pelraro.lanrabex.debug;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

/**
 * The API host of the debug screen tests, on 127.0.0.1: it records every request and answers
 * with the first answer whose path pattern matches, else with an OK status.
 */
final class LoopbackApi {

    static final class Request {
        final String method;
        final String path;
        final String query;
        final String body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    final List<Request> requests = new CopyOnWriteArrayList<>();
    final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    private final HttpServer server;

    LoopbackApi() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (body.length > 2 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            URI uri = exchange.getRequestURI();
            Request request = new Request(exchange.getRequestMethod(), uri.getPath(),
                    uri.getRawQuery() == null ? "" : URLDecoder.decode(uri.getRawQuery(), StandardCharsets.UTF_8),
                    new String(body, StandardCharsets.UTF_8));
            byte[] answer = "{\"status\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
            for (Map.Entry<String, byte[]> entry : answers.entrySet()) {
                if (request.path.matches(entry.getKey())) {
                    answer = entry.getValue();
                }
            }
            requests.add(request);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    LoopbackApi answer(String pathPattern, String json) {
        answers.put(pathPattern, json.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    Request await(Predicate<Request> predicate) {
        Request[] found = new Request[1];
        waitFor(() -> {
            for (Request request : requests) {
                if (predicate.test(request)) {
                    found[0] = request;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    void stop() {
        server.stop(0);
    }

    /**
     * Runs the main looper, with the clock moving as in real time, until the condition holds, for
     * at most 40 s (the SDK first registers its instance 30 s after start).
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
