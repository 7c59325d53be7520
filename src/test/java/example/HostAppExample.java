/*
 * Runs the SDK end to end under Robolectric as a host app would. It fills in the device and
 * package data Robolectric lacks, writes the SDK's credentials into the app's manifest meta-data,
 * points the SDK at the API host given as a system property, then creates the init provider by
 * hand and opens the debug activity. It then advances the main looper a second at a time, polling
 * the server's stub/received endpoint until the instance id appears or 120 rounds pass. Finally it
 * prints the debug screen's visible text and what the server received.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.debug.NotifyDebugActivity;
import ru.pelraro.lanrabex.utils.NotifyInitProvider;

/**
 * The README's example: a host app with the SDK's manifest, pointed at the API stand-in, starts the
 * SDK as Android does at process start (its provider first) and opens the debug screen. Run with
 * mvn -q test -Dtest=HostAppExample -Dlanrabex.api_host=http://127.0.0.1:8080/
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.notify", "ru.pelraro"})
public class HostAppExample {

    @Test
    public void openDebugScreen() throws Exception {
        // Paths are appended to the host directly, as in host + "stub/received", so the host must
        // end with a slash.
        String host = System.getProperty("lanrabex.api_host", "http://127.0.0.1:8080/");
        Context context = RuntimeEnvironment.getApplication();
        // what a device and an installed app have, and Robolectric's do not
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6071");
        // getInternalMutablePackageInfo hands back the shadow's own PackageInfo, so the edits
        // below are seen by later package-manager lookups.
        PackageInfo app = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        app.versionName = "1.0";
        // the host app's credentials, as its manifest meta-data
        app.applicationInfo.metaData.putString(NotificationFactory.LANRABEX_MANIFEST_SERVER_ID_KEY, "100000000001");
        app.applicationInfo.metaData.putString(NotificationFactory.LANRABEX_MANIFEST_APPLICATION_NAME_KEY, "example");
        app.applicationInfo.metaData.putString(NotificationFactory.LANRABEX_MANIFEST_APPLICATION_KEY_KEY, "example-key");
        app.applicationInfo.metaData.putString(NotificationFactory.LANRABEX_MANIFEST_APPLICATION_ID_KEY, "example-app");
        app.applicationInfo.metaData.putString(NotificationFactory.LANRABEX_MANIFEST_APPLICATION_SECRET_KEY, "example-secret");
        // All configuration is in place before the provider is created below, since the provider
        // is what starts the SDK.
        NotificationFactory.setDebugParam(NotificationFactory.LANRABEX_API_HOST_DEBUG_PARAM, host);
        // Android creates the manifest's providers at process start; Robolectric leaves that to the app
        Robolectric.setupContentProvider(NotifyInitProvider.class, context.getPackageName() + ".lanrabex_init_provider");

        Activity screen = Robolectric.buildActivity(NotifyDebugActivity.class).setup().get();
        // The instance id is what the loop looks for in the server's record of received requests.
        String instanceId = NotificationFactory.get(context).getInstanceId();
        String received = "";
        // Each round idles the main looper for one simulated second, sleeps 50 ms of real time so
        // background threads can run, then re-reads the server; the loop stops once the id appears
        // and ends quietly after 120 rounds if it never does.
        for (int second = 0; second < 120 && !received.contains(instanceId); second++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(50);
            received = read(host + "stub/received");
        }
        // Runs what is still queued so the screen reflects the last results before it is printed.
        ShadowLooper.idleMainLooper();

        System.out.println("== The debug screen shows:");
        print(screen.getWindow().getDecorView());
        System.out.println("== The API server received:");
        System.out.println(received);
    }

    private static void print(View view) {
        // Only shown TextViews with non-empty text are printed, which keeps hidden or blank labels
        // out of the output.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        // Depth-first recursion prints the text in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static String read(String url) throws Exception {
        // The whole body is read as UTF-8; a connection or HTTP error propagates and fails the
        // test.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
