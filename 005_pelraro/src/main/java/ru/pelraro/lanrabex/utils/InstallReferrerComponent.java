/*
 * Reads the Play Store install referrer and reports it as an event. initialize checks a stored
 * sent flag, then opens an asynchronous connection whose result arrives in
 * onInstallReferrerSetupFinished. That callback reads the referrer details, passes them to
 * EventManager and sets the flag. The connection is closed on every path through that callback.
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
import java.util.Map;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.notify.core.api.ApiPlugin;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;

/**
 * Получение информации об установке приложения через Install Referrer API.
 * Информация отправляется только один раз.
 */
public class InstallReferrerComponent implements InstallReferrerStateListener, ApiPlugin {
    private final Context context;
    /**
     * Null until initialize passes the flag check; the callbacks use it, so they rely on
     * initialize having created it.
     */
    private InstallReferrerClient referrerClient;
    private NotifyApiSettings settings;
    /**
     * Lazy, so EventManager is only resolved when an event is actually sent.
     */
    private Lazy<EventManager> eventManager;

    @Inject
    public InstallReferrerComponent(
        @NonNull Context context,
        @NonNull NotifyApiSettings settings,
        @NonNull Lazy<EventManager> eventManager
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
        // Returns at once; the outcome comes later through this listener.
        referrerClient.startConnection(this);
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        FileLog.v("InstallReferrer", "Connection with install referrer service status is %s", responseCode);
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                FileLog.v("InstallReferrer", "Connection established");
                // Checked again because the flag can change between initialize and this
                // asynchronous callback.
                if (!settings.isSentInstallReferrerInfo()) {
                    final ReferrerDetails response;
                    try {
                        response = referrerClient.getInstallReferrer();
                    } catch (RemoteException e) {
                        DebugUtils.safeThrow("InstallReferrer", "Failed get referrer details", e);
                        // Ends the connection and returns here, so the closing call below is not
                        // reached a second time.
                        referrerClient.endConnection();
                        return;
                    }
                    final String installReferrer = response.getInstallReferrer();
                    final long referrerClickTimestampSeconds = response.getReferrerClickTimestampSeconds();
                    final long installBeginTimestampSeconds = response.getInstallBeginTimestampSeconds();
                    final boolean isInstant = response.getGooglePlayInstantParam();

                    Map data = new HashMap<>();
                    // All values go in as strings: a click time of 1234 seconds becomes "1234",
                    // and the instant flag becomes "true" or "false".
                    data.put("referrer_click_time", String.valueOf(referrerClickTimestampSeconds));
                    data.put("app_install_time", String.valueOf(installBeginTimestampSeconds));
                    data.put("instant_experience_launched", String.valueOf(isInstant));
                    eventManager.get().collectEvent("InstallReferrer", installReferrer, data, null, 1);
                    FileLog.v("InstallReferrer", "Send install referrer info. (url=%s, appInstall=%s, isInstant=%s)",
                            installReferrer, installBeginTimestampSeconds, isInstant
                    );
                    // Marked only after collectEvent returns, so if it throws the flag stays unset
                    // and a later initialize does not skip.
                    settings.markSentInstallReferrerInfo();
                }
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                FileLog.v("InstallReferrer", "Connection couldn't be established");
                break;

            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                FileLog.v("InstallReferrer", "API not available on the current Play Store app");
                break;
            default:
                // Any other response code is logged as an error; the connection is still closed
                // below.
                FileLog.e("InstallReferrer", "Not found case for %s", responseCode);
                break;
        }
        referrerClient.endConnection();
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        // Only logs; nothing reconnects here, so a new attempt needs another initialize call while
        // the flag is unset.
        FileLog.v("InstallReferrer", "Disconnected from install referrer service");
    }
}
