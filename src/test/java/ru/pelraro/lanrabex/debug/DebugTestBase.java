package ru.pelraro.lanrabex.debug;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import ru.pelraro.lanrabex.api.NotificationFactory;

/** Starts the SDK in debug mode against a loopback API host. */
@RunWith(RobolectricTestRunner.class)
public abstract class DebugTestBase {

    LoopbackApi api;
    Context context;

    @Before
    public void startSdk() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // an app on a device has both; requests refuse to go without them
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "debug-android-id");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.0";
        api = new LoopbackApi().answer("/api/instance/[^/]+",
                "{\"status\":\"OK\",\"config\":{\"use_inapp\":1,\"use_banner\":1,\"save_permanent_events\":1}}");
        NotificationFactory.setDebugParam(NotificationFactory.LANRABEX_API_HOST_DEBUG_PARAM, api.host());
        NotificationFactory.enableDebugMode();
        NotificationFactory.initialize(context);
    }

    @After
    public void stopApi() {
        api.stop();
    }

    String instanceId() {
        return NotificationFactory.get(context).getInstanceId();
    }
}
