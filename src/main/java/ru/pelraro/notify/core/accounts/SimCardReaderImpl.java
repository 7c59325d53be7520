/*
 * Collects what each SIM reports into a SimCardData. With the phone-state permission on API N and
 * above, it reads one item from a per-subscription TelephonyManager for each active subscription.
 * If that yields nothing, or the permission or API level is missing, it reads a single item from
 * the default manager. readItem asks for IMSI and IMEI only when the permission is held. Without
 * the permission the result is marked as such after the items are added.
 */
package ru.pelraro.notify.core.accounts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import javax.inject.Inject;

import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.Utils;

/**
 * Reads the SIMs through TelephonyManager: one item per active subscription when the phone state
 * may be read, else one item for the default SIM, without IMSI and IMEI and marked as read
 * without permission.
 */
public class SimCardReaderImpl implements SimCardReader {

    private static final String LOG_TAG = "SimCardReader";

    @NonNull
    private final Context context;

    @Inject
    public SimCardReaderImpl(@NonNull Context context) {
        this.context = context;
    }

    @Nullable
    @Override
    @SuppressLint("MissingPermission")
    public SimCardData getSimCardData() {
        // A missing telephony service gives null to the caller rather than an empty set.
        final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return null;
        }
        final SimCardData data = new SimCardData();
        final boolean hasPermission = Utils.hasSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        // createForSubscriptionId needs API N, so older levels fall through to the single
        // default-SIM read below even with the permission.
        if (hasPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final SubscriptionManager subscriptions =
                    (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            final List<SubscriptionInfo> infos = subscriptions != null ? subscriptions.getActiveSubscriptionInfoList() : null;
            if (infos != null) {
                for (SubscriptionInfo info : infos) {
                    data.add(readItem(manager.createForSubscriptionId(info.getSubscriptionId()), true));
                }
            }
        }
        // Covers every path that added nothing: no permission, old API, no SubscriptionManager, a
        // null list or an empty one. For example, zero active subscriptions still yield one item
        // from the default manager.
        if (data.isEmpty()) {
            data.add(readItem(manager, hasPermission));
        }
        if (!hasPermission) {
            data.markNoPermission();
        }
        return data;
    }

    @NonNull
    @SuppressLint({"MissingPermission", "HardwareIds"})
    @SuppressWarnings("deprecation")
    private static SimCardItem readItem(@NonNull TelephonyManager manager, boolean hasPermission) {
        final SimCardItem item = new SimCardItem();
        final int state = manager.getSimState();
        item.simState = String.valueOf(state);
        item.isReady = state == TelephonyManager.SIM_STATE_READY;
        item.operator = manager.getSimOperator();
        item.operatorName = manager.getSimOperatorName();
        item.networkOperatorName = manager.getNetworkOperatorName();
        item.simCountryIso = manager.getSimCountryIso();
        if (hasPermission) {
            // From Android 10 only privileged apps may read these; others get a SecurityException.
            try {
                item.imsi = manager.getSubscriberId();
                // getImei takes over from the deprecated getDeviceId from API O. Both reads share
                // one try, so a SecurityException from getSubscriberId leaves both fields null,
                // while one from the IMEI call keeps the IMSI already read.
                item.imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? manager.getImei() : manager.getDeviceId();
            } catch (SecurityException e) {
                FileLog.d(LOG_TAG, "no access to IMSI/IMEI: %s", e.getMessage());
            }
        }
        return item;
    }
}
