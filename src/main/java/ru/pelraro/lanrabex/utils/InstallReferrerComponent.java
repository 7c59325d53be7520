/*
 * Reports the Play install referrer once per install. initialize does nothing if settings record
 * that the info was already sent; otherwise it connects to the install referrer service with this
 * object as listener. On a successful setup it reads the referrer details, collects an
 * "InstallReferrer" event with the URL and click time, install time and instant flag as string
 * extras, and marks the info as sent. Failure codes are only logged, so the next initialize tries
 * again.
 */
package ru.pelraro.lanrabex.utils;

import android.content.Context;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import dagger.Lazy;

import java.util.HashMap;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.notify.core.api.ApiPlugin;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;

public class InstallReferrerComponent implements ApiPlugin, InstallReferrerStateListener {

    public final Context context;
    public NotifyApiSettings settings;
    public Lazy<EventManager> eventManager;
    /**
     * Created only in initialize; the setup callback relies on it already being set.
     */
    public InstallReferrerClient referrerClient;

    @Inject
    public InstallReferrerComponent(
            @NonNull final Context context,
            @NonNull final NotifyApiSettings settings,
            @NonNull final Lazy<EventManager> eventManager
    ) {
        this.context = context;
        this.settings = settings;
        this.eventManager = eventManager;
    }

    @Override
    public void initialize() {
        if (settings.isSentInstallReferrerInfo()) {
            FileLog.v("InstallReferrer", "Disable InstallReferrerComponent because info already sent");
            return;
        }
        referrerClient = InstallReferrerClient.newBuilder(context).build();
        // Asynchronous; the outcome arrives in onInstallReferrerSetupFinished.
        referrerClient.startConnection(this);
    }

    @Override
    public void onInstallReferrerSetupFinished(final int responseCode) {
        FileLog.v("InstallReferrer", "Connection with install referrer service status is %s", responseCode);

        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                FileLog.v("InstallReferrer", "Connection established");

                // Checked again at callback time; if the info is already marked as sent, nothing
                // is collected and the connection is closed.
                if (settings.isSentInstallReferrerInfo()) {
                    // не отслеживаем, событие уже отправлено
                    referrerClient.endConnection();
                    return;
                }

                final ReferrerDetails response;
                try {
                    response = referrerClient.getInstallReferrer();
                } catch (RemoteException e) {
                    // On failure the sent flag stays unset, so a later initialize retries.
                    DebugUtils.safeThrow("InstallReferrer", "Failed get referrer details", e);
                    referrerClient.endConnection();
                    return;
                }

                String url = response.getInstallReferrer();
                // Both timestamps are in seconds, as the method names state, and go into extras as
                // decimal strings.
                long referrerClickTime = response.getReferrerClickTimestampSeconds();
                long appInstallTime = response.getInstallBeginTimestampSeconds();
                boolean instantExperienceLaunched = response.getGooglePlayInstantParam();
                HashMap<String, String> extras = new HashMap<>();
                extras.put("referrer_click_time", String.valueOf(referrerClickTime));
                extras.put("app_install_time", String.valueOf(appInstallTime));
                extras.put("instant_experience_launched", String.valueOf(instantExperienceLaunched));

                eventManager.get().collectEvent(
                        "InstallReferrer",
                        url,
                        extras,
                        null,
                        1
                );
                FileLog.v("InstallReferrer", "Send install referrer info. (url=%s, appInstall=%s, isInstant=%s)",
                        url, appInstallTime, instantExperienceLaunched);
                // Marked only after collectEvent returns, so an exception there leaves the flag
                // unset.
                settings.markSentInstallReferrerInfo();
                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                // API not available on the current Play Store app.
                FileLog.v("InstallReferrer", "API not available on the current Play Store app");
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                // Connection couldn't be established.
                FileLog.v("InstallReferrer", "Connection couldn't be established");
                break;
            default:
                // Unknown codes are logged at error level and otherwise treated like the failure
                // cases.
                FileLog.e("InstallReferrer", "Not found case for %s", responseCode);
                break;
        }
        // The OK branch's early returns close the connection themselves; every other path closes
        // it here exactly once.
        referrerClient.endConnection();
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        FileLog.v("InstallReferrer", "Disconnected from install referrer service");
    }
}
