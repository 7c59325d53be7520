/*
 * Holds the values an instance request uploads: user, install referrer and time, push token and
 * instance secret. As a persistent id it is saved as JSON and restored by InstanceRequest. getId
 * joins every field into one string.
 */
package ru.pelraro.lanrabex.instance;

import android.support.annotation.Nullable;
import android.util.Pair;

import java.util.Locale;

import ru.pelraro.notify.core.requests.RequestPersistentId;
import ru.pelraro.notify.core.utils.Gsonable;

class InstanceRequestId implements RequestPersistentId, Gsonable {
    final String userId;
    final Long userLoginTime;

    final String installReferrer;
    final Long installTime;
    final String pushToken;
    final String instanceSecret;

    /**
     * Null pairs leave both of their fields null. Non-null pairs are unpacked as first and second.
     */
    InstanceRequestId(@Nullable Pair<String, Long> installParams, @Nullable Pair<String, Long> userId,
                      @Nullable String pushToken, @Nullable String instanceSecret) {
        if (installParams == null) {
            this.installReferrer = null;
            this.installTime = null;
        } else {
            this.installReferrer = installParams.first;
            this.installTime = installParams.second;
        }
        this.pushToken = pushToken;
        if (userId == null) {
            this.userId = null;
            this.userLoginTime = null;
        } else {
            this.userId = userId.first;
            this.userLoginTime = userId.second;
        }
        this.instanceSecret = instanceSecret;
    }

    private InstanceRequestId() {
        installReferrer = null;
        pushToken = null;
        installTime = null;
        userId = null;
        userLoginTime = null;
        instanceSecret = null;
    }

    @Override
    public String getId() {
        // String.format prints null as "null". For example, token "t" with all else null gives
        // "instance_null_t_null_null_null_null".
        return String.format(Locale.US, "instance_%s_%s_%s_%s_%s_%s",
                installReferrer, pushToken, installTime, userId, userLoginTime, instanceSecret);
    }
}
