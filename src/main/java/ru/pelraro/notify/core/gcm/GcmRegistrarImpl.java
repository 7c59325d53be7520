/*
 * Manages the push token. initialize() subscribes to GCM_REFRESH_TOKEN and starts the first
 * request; start, refresh and retry all go through requestToken with an attempt number. Around
 * each platform call a lock keyed by this instance is taken with LOCK_TIMEOUT_MS. On success the
 * token is committed to the lazily built key-value storage on the API dispatcher, then the lock is
 * released and the token announced. On failure the lock is released at once and the next attempt
 * is scheduled on the same dispatcher. getRegistrationId and isRegistered read the stored value
 * back.
 */
package ru.pelraro.notify.core.gcm;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;

import dagger.Lazy;
import ru.pelraro.lanrabex.api.PlatformManager;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.api.ResourceParamsBase;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.storage.LockManager;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageHandler;

/**
 * Gets the push token from the platform on start and on GCM_REFRESH_TOKEN, stores it and posts
 * GCM_TOKEN_UPDATED. A failed attempt is retried MAX_ATTEMPTS times, each failure posting
 * GCM_TOKEN_UPDATE_FAILED(exception, whether it was the last attempt). Without the platform
 * services it posts GCM_NO_GOOGLE_PLAY_SERVICES_INSTALLED(platform status).
 */
public class GcmRegistrarImpl implements GcmRegistrar, MessageHandler {

    private static final String TAG = "GcmRegistrar";
    private static final String REGISTRATION_ID = "gcm_registration_id";
    /**
     * Attempts count from 1, so attempts 1, 2 and 3 run, and the third failure is reported with
     * last = true.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Multiplied by the number of the failed attempt: attempt 1 retries after 30000 ms, and
     * attempt 2 after 60000 ms.
     */
    private static final int RETRY_DELAY_MS = 30000;
    private static final int LOCK_TIMEOUT_MS = 60000;

    private final Context context;
    private final LockManager lock;
    private final ApiManager manager;
    private final MessageBus bus;
    private final ResourceParamsBase params;
    private final PlatformManager platformManager;
    private final Lazy<KeyValueStorage> settings;

    public GcmRegistrarImpl(@NonNull Context context, @NonNull LockManager lock, @NonNull ApiManager manager,
                            @NonNull MessageBus bus, @NonNull ResourceParamsBase params,
                            @NonNull PlatformManager platformManager, @NonNull Lazy<KeyValueStorage> settings) {
        this.context = context;
        this.lock = lock;
        this.manager = manager;
        this.bus = bus;
        this.params = params;
        this.platformManager = platformManager;
        this.settings = settings;
    }

    @Override
    public void initialize() {
        // Only GCM_REFRESH_TOKEN is subscribed; handleMessage returns false for any other type.
        bus.register(Collections.singletonList(BusMessageType.GCM_REFRESH_TOKEN), this);
        requestToken(1);
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        if (MessageBusUtils.getType(msg, TAG) == BusMessageType.GCM_REFRESH_TOKEN) {
            // Starts a new chain at attempt 1, whatever an earlier chain is doing.
            requestToken(1);
            return true;
        }
        return false;
    }

    @Nullable
    @Override
    public String getRegistrationId() {
        // settings is a dagger Lazy, so the storage is first obtained on the first read or write
        // rather than at construction.
        return settings.get().getValue(REGISTRATION_ID);
    }

    @Override
    public boolean isRegistered() {
        // An empty string counts as unregistered, the same as null.
        return !TextUtils.isEmpty(getRegistrationId());
    }

    private void requestToken(final int attempt) {
        // Without the platform, no lock is taken and no retry is scheduled: the chain ends here,
        // even when this is a retry attempt.
        if (!platformManager.isPlatformAvailable(context)) {
            bus.post(MessageBusUtils.createOneArg(BusMessageType.GCM_NO_GOOGLE_PLAY_SERVICES_INSTALLED,
                    platformManager.getStatus(context)));
            return;
        }
        // The lock is keyed by this instance, which is why both callbacks release it with
        // GcmRegistrarImpl.this.
        lock.acquireLock(this, false, LOCK_TIMEOUT_MS);
        platformManager.getToken(context, params.getServerId(), new PlatformManager.OnResultListener<String>() {
            @Override
            public void onSuccess(@NonNull final String token) {
                // Storing and announcing happen on the API dispatcher, and the lock is held until
                // this runnable runs, so it covers the storage commit.
                manager.getDispatcher().post(new Runnable() {
                    @Override
                    public void run() {
                        // Committed before the post, so a listener that calls getRegistrationId
                        // after GCM_TOKEN_UPDATED reads this token.
                        settings.get().putValue(REGISTRATION_ID, token).commit();
                        lock.releaseLock(GcmRegistrarImpl.this);
                        bus.post(MessageBusUtils.createOneArg(BusMessageType.GCM_TOKEN_UPDATED, token));
                    }
                });
            }

            @Override
            public void onFailed(@NonNull final Exception exception) {
                FileLog.e(TAG, "Failed to get push token (attempt " + attempt + ")", exception);
                // Unlike onSuccess, the lock is released right away on the callback's thread, so
                // it is not held during the retry delay.
                lock.releaseLock(GcmRegistrarImpl.this);
                // With MAX_ATTEMPTS = 3, attempt 3 gives last = true: the failure is posted as
                // final and no retry follows.
                boolean last = attempt >= MAX_ATTEMPTS;
                bus.post(MessageBusUtils.createMultipleArgs(BusMessageType.GCM_TOKEN_UPDATE_FAILED, exception, last));
                if (!last) {
                    manager.getDispatcher().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestToken(attempt + 1);
                        }
                    }, (long) RETRY_DELAY_MS * attempt);
                }
            }
        });
    }
}
