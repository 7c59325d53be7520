package ru.pelraro.lanrabex.requests;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import app.notify.NotificationComponent2;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.components.BusMessageType;

/**
 * Starts the SDK as a host app does (NotificationFactory.get), pointed at a loopback server that
 * records every request and answers the API with OK, /img* with a PNG and /missing with 404.
 */
public final class LoopbackSdk {
    public static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R',
            0, 0, 0, 1, 0, 0, 0, 1, 8, 6, 0, 0, 0, 31, 21, (byte) 0xC4, (byte) 0x89, 0, 0, 0, 10, 'I', 'D', 'A', 'T',
            120, (byte) 0x9C, 99, 0, 1, 0, 0, 5, 0, 1, 13, 10, 45, (byte) 0xB4, 0, 0, 0, 0, 'I', 'E', 'N', 'D',
            (byte) 0xAE, 'B', 96, (byte) 0x82};

    /** One request seen by the server: method, path with query, and the (un-gzipped) body. */
    public static final class Seen {
        public final String method;
        public final String uri;
        public final String body;

        Seen(String method, String uri, String body) {
            this.method = method;
            this.uri = uri;
            this.body = body;
        }
    }

    public final Context context = RuntimeEnvironment.getApplication();
    public final List<Seen> requests = new CopyOnWriteArrayList<>();
    public final List<Message> busMessages = new CopyOnWriteArrayList<>();
    public final AtomicInteger imageHits = new AtomicInteger();
    /** The answer to PUT api/instance/{id}. */
    public volatile String instanceAnswer = "{\"status\":\"OK\"}";
    public HttpServer server;
    public NotificationComponent2 component;

    public LoopbackSdk start(BusMessageType... observed) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        clear(InternalFactory.class, "apiComponent", null);
        clear(InternalFactory.class, "appModule", null);
        clear(InternalFactory.class, "initialized", false);
        clear(NotificationFactory.class, "component", null);
        NotificationFactory.initialized.set(false);
        NotificationFactory.setDebugParam(NotificationFactory.LANRABEX_API_HOST_DEBUG_PARAM, url("/"));
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.0";
        component = (NotificationComponent2) NotificationFactory.getComponent(context);
        component.settings.get().putValue("notify_upload_events", 1).putValue("notify_save_events", 1).commit();
        component.messageBus.get().register(Arrays.asList(observed), message -> {
            busMessages.add(Message.obtain(message));
            return false;
        });
        NotificationFactory.get(context);
        idle();
        return this;
    }

    public void stop() {
        InternalFactory.getApiManager(context).getDispatcher().getLooper().quitSafely();
        server.stop(0);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public String instanceId() {
        return component.instanceData.get().getId();
    }

    private void answer(HttpExchange exchange) throws IOException {
        byte[] body = read(exchange.getRequestBody());
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = read(new GZIPInputStream(new java.io.ByteArrayInputStream(body)));
        }
        String uri = exchange.getRequestURI().toString();
        requests.add(new Seen(exchange.getRequestMethod(), uri, new String(body, StandardCharsets.UTF_8)));
        byte[] answer;
        if (uri.startsWith("/missing")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        } else if (uri.startsWith("/img")) {
            imageHits.incrementAndGet();
            answer = PNG;
        } else if ("PUT".equals(exchange.getRequestMethod())) {
            answer = instanceAnswer.getBytes(StandardCharsets.UTF_8);
        } else {
            answer = "{\"status\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void clear(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs what is queued on the SDK worker and the main thread. */
    public void idle() {
        Looper worker = InternalFactory.getApiManager(context).getDispatcher().getLooper();
        for (int i = 0; i < 3; i++) {
            shadowOf(worker).idle();
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Waits for work done off the worker thread (storage, requests), idling the SDK and moving the
     * clock on by 100 ms a step, so delayed work (the storage's 500 ms collect) comes due.
     */
    public void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 500) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            idle();
        }
    }

    public Seen awaitRequest(String pathPart) throws InterruptedException {
        await("a request to " + pathPart, () -> find(pathPart) != null);
        return find(pathPart);
    }

    public Seen find(String pathPart) {
        for (Seen seen : requests) {
            if (seen.uri.contains(pathPart)) {
                return seen;
            }
        }
        return null;
    }

    public List<Message> bus(BusMessageType type) {
        List<Message> result = new java.util.ArrayList<>();
        for (Message message : busMessages) {
            if (message.what == type.ordinal()) {
                result.add(message);
            }
        }
        return result;
    }
}
