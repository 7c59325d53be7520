package ru.pelraro.lanrabex.logic;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.notify.NotificationComponent2;
import ru.pelraro.lanrabex.api.EventListenerHandler;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.managers.NotifyManagerImpl;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.json.JsonParser;

/**
 * Starts the SDK as the host app does (NotificationFactory.get) against a loopback server that
 * serves the images, and drives it through its bus.
 */
final class LogicFlowHarness implements EventListenerHandler {
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R',
            0, 0, 0, 1, 0, 0, 0, 1, 8, 6, 0, 0, 0, 31, 21, (byte) 0xC4, (byte) 0x89, 0, 0, 0, 10, 'I', 'D', 'A', 'T',
            120, (byte) 0x9C, 99, 0, 1, 0, 0, 5, 0, 1, 13, 10, 45, (byte) 0xB4, 0, 0, 0, 0, 'I', 'E', 'N', 'D',
            (byte) 0xAE, 'B', 96, (byte) 0x82};

    final Context context = RuntimeEnvironment.getApplication();
    final List<String> events = new ArrayList<>();
    HttpServer server;
    NotificationComponent2 component;

    void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img", exchange -> {
            exchange.sendResponseHeaders(200, PNG.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(PNG);
            }
        });
        server.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/", exchange -> {
            byte[] ok = "{\"status\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, ok.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(ok);
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A fresh process: the SDK singletons are dropped, the stored settings stay. */
    void startSdk(String... features) throws Exception {
        if (component != null) {
            // the old process lives on a while: its delayed settings writes land
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            idle();
            InternalFactory.getApiManager(context).getDispatcher().getLooper().quitSafely();
        }
        clear(InternalFactory.class, "apiComponent", null);
        clear(InternalFactory.class, "appModule", null);
        clear(InternalFactory.class, "initialized", false);
        clear(NotificationFactory.class, "component", null);
        NotificationFactory.initialized.set(false);
        NotificationFactory.setDebugParam(NotificationFactory.LANRABEX_API_HOST_DEBUG_PARAM, url("/"));
        component = (NotificationComponent2) NotificationFactory.getComponent(context);
        for (String feature : features) {
            component.settings.get().putValue(feature, 1).commit();
        }
        NotificationFactory.get(context);
        component.taskScheduler.get().addListener(Arrays.asList("NotifyMessageDismissed", "NotifyMessageLandingOpened",
                "Opened", "Pressed", "IconTap", "NotifyMessageStateChanged"), this);
        idle();
    }

    void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static void clear(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    NotifyManagerImpl manager() {
        return component.notifyManager.get();
    }

    void post(BusMessageType type, Object... args) {
        InternalFactory.post(context, args.length == 1
                ? MessageBusUtils.createOneArg(type, args[0]) : MessageBusUtils.createMultipleArgs(type, args));
        idle();
    }

    /** What NotifyGcmHandlerImpl hands on for an accepted push. */
    NotifyGcmMessage receive(String json) throws Exception {
        NotifyGcmMessage message = JsonParser.fromJson(json, NotifyGcmMessage.class);
        message.timestamp = System.currentTimeMillis();
        post(BusMessageType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED, message);
        return message;
    }

    Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Bundle ids(String notificationId, String activityId) {
        Bundle bundle = new Bundle();
        bundle.putString("notification_id", notificationId);
        bundle.putString("activity_id", activityId);
        return bundle;
    }

    Activity foreground() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        idle();
        return activity;
    }

    void idle() {
        Looper worker = InternalFactory.getApiManager(context).getDispatcher().getLooper();
        for (int i = 0; i < 3; i++) {
            shadowOf(worker).idle();
            ShadowLooper.idleMainLooper();
        }
    }

    /** Waits for work done off the worker thread (downloads), idling the SDK meanwhile. */
    void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 500) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
            idle();
        }
    }

    NotifyLogicStateEnum pushState(String id) {
        BaseNotifyLogic logic = manager().pushManager.logicItems.get(id);
        return logic == null ? null : logic.getData().getState();
    }

    @Override
    public void handleEventWithName(String name, String value, Long timestamp) {
        events.add(name + "=" + value);
    }
}
