package ru.pelraro.lanrabex.api;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import app.notify.NotificationComponent2;
import ru.pelraro.lanrabex.api.installreferrer.PlatformInstallReferrerClient;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.utils.NotifyInitProvider;
import ru.pelraro.notify.core.api.ApiComponent;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.InternalFactory;

/**
 * One app process for the SDK: a loopback API host, the push platform (which the test plays),
 * and a start as the host app gets it: the manifest's provider, then NotificationFactory calls.
 */
final class SdkProcess implements PlatformManager {

    final Context context = RuntimeEnvironment.getApplication();
    /** "METHOD path body" of every request the API host got. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    volatile String instanceAnswer = "{\"status\":\"OK\"}";
    volatile String token = "token-1";
    private final HttpServer server;

    SdkProcess() throws Exception {
        // a device and a host app have these; Robolectric's have none
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6071");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.0";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (body.length > 2 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + path + " " + new String(body, StandardCharsets.UTF_8));
            byte[] answer = (path.matches("/api/instance/[^/]+") ? instanceAnswer : "{\"status\":\"OK\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** A new process: the SDK singletons go, the app's stored data stays. Then the provider runs. */
    void start() throws Exception {
        ApiComponent old = (ApiComponent) field(InternalFactory.class, "apiComponent").get(null);
        if (old != null) {
            // the old process lives on a while: its delayed writes land
            run(10000);
            old.get().getDispatcher().getLooper().quitSafely();
        }
        field(InternalFactory.class, "apiComponent").set(null, null);
        field(InternalFactory.class, "initialized").set(null, false);
        field(InternalFactory.class, "lanrabexServerId").set(null, null);
        ((List<?>) field(InternalFactory.class, "initializerList").get(null)).clear();
        field(InternalFactory.class, "appModule").set(null, new ApplicationModule() {
            @Override
            public PlatformManager providePlatformManager() {
                return SdkProcess.this;
            }
        });
        field(PlatformInternalFactory.class, "messageHandler").set(null, null);
        NotificationFactory.component = null;
        NotificationFactory.initialized.set(false);
        NotificationFactory.setDebugParam(NotificationFactory.LANRABEX_API_HOST_DEBUG_PARAM,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        Robolectric.setupContentProvider(NotifyInitProvider.class);
    }

    void stop() {
        server.stop(0);
    }

    NotificationComponent2 component() {
        return (NotificationComponent2) NotificationFactory.getComponent(context);
    }

    /** Lets the SDK's threads run after time has moved on by the given milliseconds. */
    void run(long millis) throws InterruptedException {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 3; i++) {
            shadowOf(InternalFactory.getApiManager(context).getDispatcher().getLooper()).idle();
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
    }

    void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 300) {
                fail("timed out waiting for " + what);
            }
            run(100);
        }
    }

    boolean requested(String method, String pathEnd, String bodyPart) {
        for (String request : requests) {
            String[] parts = request.split(" ", 3);
            if (parts[0].equals(method) && parts[1].endsWith(pathEnd) && parts[2].contains(bodyPart)) {
                return true;
            }
        }
        return false;
    }

    /** The events in the SDK's event storage, as key=value. */
    List<String> storedEvents() throws InterruptedException {
        run(1000);
        List<String> events = new CopyOnWriteArrayList<>();
        for (Event event : component().taskScheduler.get().queryTemporaryEventsSync(1000, null)) {
            events.add(event.getKey() + "=" + (event.getValue() != null ? event.getValue() : event.getSumLongValue()));
        }
        return events;
    }

    static Field field(Class<?> owner, String name) throws Exception {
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
