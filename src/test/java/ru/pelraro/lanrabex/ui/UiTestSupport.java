package ru.pelraro.lanrabex.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import receivers.GcmMessageReceiver;
import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.json.JsonParser;

/**
 * Starts the SDK against a loopback server that serves one image (/img.png, held until
 * imageRelease opens), records what the UI posts on the SDK's bus and answers its data requests
 * with {@link #landed}, as a LANDED state does.
 */
public final class UiTestSupport {

    public static final BusMessageType[] UI_MESSAGES = {
            BusMessageType.NOTIFY_MANAGER_REQUEST_DATA, BusMessageType.NOTIFY_MANAGER_OPEN_ACTION,
            BusMessageType.NOTIFY_MANAGER_BUTTON_ACTION, BusMessageType.NOTIFY_MANAGER_DISMISS_ACTION,
            BusMessageType.NOTIFY_MANAGER_URL_CLICK_ACTION, BusMessageType.NOTIFY_MANAGER_ICON_ACTION,
            BusMessageType.NOTIFY_MANAGER_LANDING_CLOSED, BusMessageType.NOTIFY_MANAGER_LANDING_RENDER_FAILED};

    public final Context context = RuntimeEnvironment.getApplication();
    public final HttpServer server;
    public final CountDownLatch imageRelease = new CountDownLatch(1);
    public final List<Message> posted = new CopyOnWriteArrayList<>();
    public volatile NotifyGcmMessage landed;
    private volatile boolean active = true;

    public UiTestSupport() throws IOException {
        final byte[] png;
        try (InputStream in = context.getResources().openRawResource(R.drawable.lanrabex_default_icon)) {
            png = in.readAllBytes();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (!exchange.getRequestURI().getPath().equals("/img.png")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            try {
                imageRelease.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        server.start();
        NotificationFactory.setDebugParam(NotificationFactory.LANRABEX_API_HOST_DEBUG_PARAM, url("/"));
        NotificationFactory.initialize(context);
        NotificationFactory.get(context);
        // The SDK outlives a test, so a stopped support's handler stays registered but idle.
        InternalFactory.getCommonApi(context).getBus().register(Arrays.asList(UI_MESSAGES), msg -> {
            if (!active) {
                return false;
            }
            posted.add(Message.obtain(msg));
            final NotifyGcmMessage reply = landed;
            if (msg.what == BusMessageType.NOTIFY_MANAGER_REQUEST_DATA.ordinal() && reply != null) {
                MessageBusUtils.getArg(msg, GcmMessageReceiver.class, 1).onReceive(reply);
            }
            return false;
        });
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        active = false;
        imageRelease.countDown();
        server.stop(0);
    }

    /** Parses a push payload as the SDK does and gives it the push id or message id in metadata. */
    public static NotifyGcmMessage message(String json, String metadata) throws Exception {
        final NotifyGcmMessage message = JsonParser.fromJson(json.replace('\'', '"'), NotifyGcmMessage.class);
        message.metadata = new JSONObject(metadata);
        return message;
    }

    /** The first posted message of this type, waited for up to 5 s. */
    public Message await(BusMessageType type) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            for (Message msg : posted) {
                if (msg.what == type.ordinal()) {
                    return msg;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError(type + " was not posted");
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not reached");
    }
}
