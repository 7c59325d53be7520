package ru.pelraro.lanrabex.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import app.notify.NotificationComponentImpl;
import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.api.PlatformInternalFactory;
import ru.pelraro.lanrabex.api.PlatformManager;
import ru.pelraro.lanrabex.api.installreferrer.PlatformInstallReferrerClient;
import ru.pelraro.lanrabex.debug.DebugRequests;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.BaseNotifyLogic;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.storage.download.NotifyDownloadManagerImpl;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.utils.NotifyInitProvider;
import ru.pelraro.notify.core.api.ApiComponent;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.json.JsonParser;

/**
 * One app process for the SDK, for the length of a test: a loopback API host, the push platform
 * (which the test plays), and a start as the host app gets it: the manifest's provider, then
 * NotificationFactory calls. The host records every request and answers /missing* with 404,
 * /img* with the SDK's icon (once imageHold opens), a path that matches a key of answers with its
 * value, and else with an OK status. The process ends with the test.
 */
public final class SdkProcess extends ExternalResource implements PlatformManager {

    /** One request the host got: its query decoded, its body un-gzipped. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    public final Context context = RuntimeEnvironment.getApplication();
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /** Answers by path pattern. */
    public final Map<String, String> answers = new ConcurrentHashMap<>();
    /** What the bus delivered of the recorded types. */
    public final List<Message> recorded = new CopyOnWriteArrayList<>();
    public volatile CountDownLatch imageHold = new CountDownLatch(0);
    public volatile String token = "token-1";
    public byte[] image;
    private HttpServer server;

    @Override
    protected void before() throws Throwable {
        // a device and a host app have these; Robolectric's have none
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6071");
        PackageInfo app = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        app.versionName = "1.0";
        app.applicationInfo.metaData.putAll(hostAppMetaData());
        try (InputStream in = context.getResources().openRawResource(R.drawable.lanrabex_default_icon)) {
            image = in.readAllBytes();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    @Override
    protected void after() {
        imageHold.countDown();
        server.stop(0);
        FileLog.setLogReceiver(null);
        try {
            end();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (body.length > 2 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b) {
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        }
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        requests.add(new Request(exchange.getRequestMethod(), path,
                uri.getRawQuery() == null ? "" : URLDecoder.decode(uri.getRawQuery(), StandardCharsets.UTF_8),
                new String(body, StandardCharsets.UTF_8)));
        if (path.startsWith("/missing")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] answer = "{\"status\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
        if (path.startsWith("/img")) {
            try {
                imageHold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            answer = image;
        }
        for (Map.Entry<String, String> entry : answers.entrySet()) {
            if (path.matches(entry.getKey())) {
                answer = entry.getValue().getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** The credentials a host app gives the SDK in its manifest. */
    public static Bundle hostAppMetaData() {
        Bundle metaData = new Bundle();
        metaData.putString(NotificationFactory.LANRABEX_MANIFEST_SERVER_ID_KEY, "100000000001");
        metaData.putString(NotificationFactory.LANRABEX_MANIFEST_APPLICATION_NAME_KEY, "notify");
        metaData.putString(NotificationFactory.LANRABEX_MANIFEST_APPLICATION_KEY_KEY, "notify-key");
        metaData.putString(NotificationFactory.LANRABEX_MANIFEST_APPLICATION_ID_KEY, "notify-app");
        metaData.putString(NotificationFactory.LANRABEX_MANIFEST_APPLICATION_SECRET_KEY, "notify-secret");
        return metaData;
    }

    /** A new process: the SDK singletons go, the app's stored data stays. Then the provider runs. */
    public void start() throws Exception {
        if (NotificationFactory.component != null) {
            // the old process lives on a while: its delayed writes land, also those of late results
            for (int i = 0; i < 10; i++) {
                run(1000);
            }
        }
        end();
        field(InternalFactory.class, "appModule").set(null, new ApplicationModule() {
            @Override
            public PlatformManager providePlatformManager() {
                return SdkProcess.this;
            }
        });
        NotificationFactory.setDebugParam(NotificationFactory.LANRABEX_API_HOST_DEBUG_PARAM, url("/"));
        Robolectric.setupContentProvider(NotifyInitProvider.class);
    }

    /** start(), these settings features on, then the host app's first use of the SDK. */
    public void startApi(String... features) throws Exception {
        start();
        for (String feature : features) {
            component().settings.get().putValue(feature, 1).commit();
        }
        NotificationFactory.get(context);
        run(0);
    }

    /** start() in debug mode, the instance's config turning in-apps, banners and permanent events on. */
    public void startDebugMode() throws Exception {
        answers.put("/api/instance/[^/]+",
                "{\"status\":\"OK\",\"config\":{\"use_inapp\":1,\"use_banner\":1,\"save_permanent_events\":1}}");
        start();
        NotificationFactory.enableDebugMode();
    }

    /** The process ends: its worker stops and the SDK's process-wide singletons go. */
    private static void end() throws Exception {
        ApiComponent old = (ApiComponent) field(InternalFactory.class, "apiComponent").get(null);
        if (old != null) {
            old.get().getDispatcher().getLooper().quitSafely();
        }
        field(InternalFactory.class, "apiComponent").set(null, null);
        field(InternalFactory.class, "appModule").set(null, null);
        field(InternalFactory.class, "initialized").set(null, false);
        field(InternalFactory.class, "lanrabexServerId").set(null, null);
        ((List<?>) field(InternalFactory.class, "initializerList").get(null)).clear();
        field(PlatformInternalFactory.class, "messageHandler").set(null, null);
        field(DebugRequests.Client.class, "instance").set(null, null);
        NotificationFactory.component = null;
        NotificationFactory.initialized.set(false);
        NotifyDownloadManagerImpl.bitmapCache = null;
    }

    public NotificationComponentImpl component() {
        return (NotificationComponentImpl) NotificationFactory.getComponent(context);
    }

    public String instanceId() {
        return NotificationFactory.get(context).getInstanceId();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Lets the SDK's threads run after time has moved on by the given milliseconds. */
    public void run(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 3; i++) {
            shadowOf(InternalFactory.getApiManager(context).getDispatcher().getLooper()).idle();
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(5));
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs the SDK, time moving on by 100 ms a step, until the condition holds, for at most 60 s. */
    public void await(String what, BooleanSupplier condition) {
        run(0);
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 600) {
                fail("timed out waiting for " + what);
            }
            run(100);
        }
    }

    /** The first request of the method (null: any) whose path ends so and whose body holds bodyPart. */
    public Request request(String method, String pathEnd, String bodyPart) {
        for (Request request : requests) {
            if ((method == null || request.method.equals(method)) && request.path.endsWith(pathEnd)
                    && request.body.contains(bodyPart)) {
                return request;
            }
        }
        return null;
    }

    public Request awaitRequest(String method, String pathEnd, String bodyPart) {
        await(method + " " + pathEnd + " with " + bodyPart, () -> request(method, pathEnd, bodyPart) != null);
        return request(method, pathEnd, bodyPart);
    }

    public void post(BusMessageType type, Object... args) {
        InternalFactory.post(context, args.length < 2
                ? MessageBusUtils.createOneArg(type, args.length == 0 ? null : args[0])
                : MessageBusUtils.createMultipleArgs(type, args));
        run(0);
    }

    /** Records the messages of these types that the SDK's bus delivers. */
    public void record(BusMessageType... types) {
        InternalFactory.getCommonApi(context).getBus().register(Arrays.asList(types), message -> {
            recorded.add(Message.obtain(message));
            return false;
        });
    }

    public List<Message> recorded(BusMessageType type) {
        List<Message> result = new ArrayList<>();
        for (Message message : recorded) {
            if (message.what == type.ordinal()) {
                result.add(message);
            }
        }
        return result;
    }

    public Message awaitRecorded(BusMessageType type) {
        await(type + " on the bus", () -> !recorded(type).isEmpty());
        return recorded(type).get(0);
    }

    /** The SDK's events of these names, as name=value, from now on. */
    public List<String> listen(String... names) {
        List<String> events = new CopyOnWriteArrayList<>();
        component().taskScheduler.get().addListener(Arrays.asList(names),
                (name, value, timestamp) -> events.add(name + "=" + value));
        return events;
    }

    /** The events in the SDK's event storage, as key=value. */
    public List<String> storedEvents() {
        run(1000);
        List<String> events = new ArrayList<>();
        for (Event event : component().taskScheduler.get().queryTemporaryEventsSync(1000, null)) {
            events.add(event.getKey() + "=" + (event.getValue() != null ? event.getValue() : event.getSumLongValue()));
        }
        return events;
    }

    /** A push payload ('-quoted JSON) parsed as the SDK does, with the push id or message id in metadata. */
    public static NotifyGcmMessage message(String json, String metadata) throws Exception {
        NotifyGcmMessage message = JsonParser.fromJson(json.replace('\'', '"'), NotifyGcmMessage.class);
        message.metadata = new JSONObject(metadata);
        return message;
    }

    /** Hands the SDK's logic a push as NotifyGcmHandlerImpl does for an accepted one. */
    public void receive(String json) throws Exception {
        NotifyGcmMessage message = JsonParser.fromJson(json, NotifyGcmMessage.class);
        message.timestamp = System.currentTimeMillis();
        post(BusMessageType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED, message);
    }

    public NotifyLogicStateEnum pushState(String id) {
        BaseNotifyLogic logic = component().notifyManager.get().pushManager.logicItems.get(id);
        return logic == null ? null : logic.getData().getState();
    }

    public static Bundle ids(String notificationId, String activityId) {
        Bundle bundle = new Bundle();
        bundle.putString("notification_id", notificationId);
        bundle.putString("activity_id", activityId);
        return bundle;
    }

    public Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @NonNull
    @Override
    public String getName() {
        return PLATFORM_FIREBASE;
    }

    @Override
    public String getId(@NonNull Context context) {
        return null;
    }

    @Override
    public String getAdvertisingId(@NonNull Context context) {
        return null;
    }

    @Override
    public String getStatus(@NonNull Context context) {
        return "available";
    }

    @Override
    public void getToken(@NonNull Context context, @NonNull String senderId,
                         @NonNull OnResultListener<String> listener) {
        listener.onSuccess(token);
    }

    @Override
    public void enable(@NonNull Context context) {
    }

    @Override
    public void deleteToken(@NonNull Context context) {
    }

    @Override
    public boolean isPlatformAvailable(@NonNull Context context) {
        return true;
    }

    @NonNull
    @Override
    public PlatformInstallReferrerClient getInstallReferrerClient() {
        throw new UnsupportedOperationException("the SDK reads the referrer itself");
    }
}
