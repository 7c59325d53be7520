/*
 * Holds a push message in WAITING_FOR_CONTENT until its content files are downloaded or a
 * configured download timeout runs out. handleStateChange checks the server TTL through an
 * ExpiredNotificationChecker, then schedules a timeout alarm, and only then starts the batch
 * download whose path it keeps in contentPath. The alarm comes back as a
 * NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS bus message keyed by notification_id, and the download result
 * comes back as NOTIFY_DOWNLOAD_BATCH. Both handlers leave this state with NOTIFIED: after a
 * successful download, or after a timeout that sets ignoreContentDownload. onStateChanged cancels
 * the pending alarm.
 */
package ru.pelraro.lanrabex.logic.state.notified;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Map;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.helpers.ExpiredNotificationChecker;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.logic.storage.push.NotifyPushLogicData;
import ru.pelraro.lanrabex.storage.download.NotifyDownloadManager;
import ru.pelraro.notify.core.api.AlarmManager;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.ui.notifications.NotificationBarManager;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

public final class NotifyPushStateWaitingForContent extends NotifyLogicState {

    @NonNull
    private final Lazy<AlarmManager> alarmManager;
    @NonNull
    private final NotifyDownloadManager downloadManager;
    /**
     * Supplies the event sink for the timeout and download-error events.
     */
    private final Lazy<EventManager> eventManager;
    /**
     * The same object as logicData, cast once so that ignoreContentDownload can be set on timeout.
     */
    private final NotifyPushLogicData pushLogicData;
    /**
     * Built around this state, so its event props and sync priority come from this instance.
     */
    private final ExpiredNotificationChecker logicHelper;

    /**
     * Path of the batch this state waits for; it is set only when downloadBatch returns a non-null
     * path.
     */
    private String contentPath;

    public NotifyPushStateWaitingForContent(@NonNull NotifyLogicData logicData,
                                            @NonNull NotifyDownloadManager downloadManager,
                                            @NonNull Lazy<MessageBus> messageBus,
                                            @NonNull Lazy<NotifyApiSettings> settings,
                                            @NonNull Lazy<EventManager> eventManager,
                                            @NonNull Lazy<NotificationBarManager> notificationBarManager,
                                            @NonNull Lazy<AlarmManager> alarmManager,
                                            @NonNull Lazy<NetworkManager> networkManager) {
        super(NotifyLogicStateEnum.WAITING_FOR_CONTENT, logicData, messageBus, settings, networkManager);

        this.downloadManager = downloadManager;
        this.alarmManager = alarmManager;
        this.eventManager = eventManager;
        // logicData must be a NotifyPushLogicData, or construction fails with a
        // ClassCastException.
        this.pushLogicData = (NotifyPushLogicData) logicData;
        this.logicHelper = new ExpiredNotificationChecker(logicData, settings, eventManager, notificationBarManager, this);
    }

    @Override
    @NonNull
    public NotifyLogicStateEnum handleStateChange(@Nullable NotifyLogicStateEnum previousState) throws NotifyGcmMessage.IllegalContentException {
        NotifyGcmMessage gcmMessage = logicHelper.logicData.getMessage();
        // A null ttl means the message never expires; otherwise validateServerTTL decides from
        // issue_time and ttl.
        boolean isExpired = gcmMessage.ttl != null
                && !logicHelper.settings.get().validateServerTTL(gcmMessage.issue_time, gcmMessage.ttl.longValue());
        if (isExpired) {
            FileLog.d("NotifyPushStateBase", "Notification has been expired by ttl when show notification");
            // The expiration event is reported only once per notification
            if (!logicHelper.logicData.ttlExpiredSend) {
                EventManager manager = logicHelper.eventManager.get();
                NotifyLogicData helperData = logicHelper.logicData;
                if (helperData.state == null) {
                    helperData.state = NotifyLogicStateEnum.INITIAL;
                }
                NotifyLogicStateEnum state = helperData.state;
                Map props = logicHelper.state.getEventProps();
                NotifyGcmMessage expiredMessage = logicHelper.logicData.getMessage();
                // Cache the metadata string on the message
                if (expiredMessage.metadataString == null && expiredMessage.metadata != null) {
                    expiredMessage.metadataString = expiredMessage.metadata.toString();
                }
                manager.collectEvent("NotifyMessageExpiredTtl", state, props, expiredMessage.metadataString,
                        logicHelper.state.getSyncPriority());
                logicHelper.logicData.ttlExpiredSend = true;
            }
            // Unless expired notifications are kept, the bar entry for this key is cancelled and
            // the message completes without waiting for content.
            if (!logicHelper.keepExpiredNotification()) {
                logicHelper.notificationBarManager.get().cancel(logicHelper.logicData.getKey());
                return NotifyLogicStateEnum.COMPLETED;
            }
        }

        // The timeout is checked before any download starts, so a message already past its
        // deadline goes to NOTIFIED without starting a download.
        NotifyLogicStateEnum contentState = scheduleTimeoutAlarm();
        if (NotifyLogicStateEnum.WAITING_FOR_CONTENT != contentState) {
            return contentState;
        }

        final String path = downloadManager.downloadBatch(getContentUrls());
        // Null means every file is already present, so no bus result will come and the state moves
        // on at once.
        if (path == null) {
            FileLog.v("NotifyPushStateWaitingForContent", "All file already download for %s", logicData.getKey());
            return NotifyLogicStateEnum.NOTIFIED;
        }
        this.contentPath = path;

        return NotifyLogicStateEnum.WAITING_FOR_CONTENT;
    }

    @Override
    public void onStateChanged(NotifyLogicStateEnum newState) {
        // The alarm is cancelled by the same action and notification_id extra used to set it up,
        // so the pending alarm for this key is cleared whenever this callback runs.
        super.onStateChanged(newState);
        alarmManager.get().createBuilder()
                .setAction(BusMessageType.NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS.name())
                .putExtra("notification_id", logicData.getKey())
                .cancel();
    }

    @Nullable
    @Override
    public NotifyLogicStateEnum handleBusMessage(@NonNull BusMessageType type, @NonNull Message message) {
        switch (type) {
            case NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS: {
                // Alarms for other notifications also reach this state; only a bundle whose
                // notification_id equals this message's key is handled.
                String key = MessageBusUtils.getArg(message, Bundle.class).getString("notification_id");
                if (key == null || !key.equals(logicData.getKey())) {
                    break;
                }
                // Elapsed time is measured from the timestamp stored in logicData, the same base
                // used to compute the alarm delay.
                long diff = System.currentTimeMillis() - logicData.getTimestamp();
                final int timeoutConfig = settings.get().getContentDownloadTimeout();
                FileLog.v("NotifyPushStateWaitingForContent", "Handle notification timeout expired on %s. Diff: %d. Timeout: %d", logicData.getKey(), diff, timeoutConfig);
                // An alarm that fires before the configured timeout has elapsed just sets up a new
                // alarm for the remaining time and keeps waiting.
                if (diff < timeoutConfig) {
                    scheduleTimeoutAlarm();
                    break;
                }
                EventManager manager = eventManager.get();
                if (logicData.state == null) {
                    logicData.state = NotifyLogicStateEnum.INITIAL;
                }
                NotifyLogicStateEnum state = logicData.state;
                Map props = getEventProps();
                NotifyGcmMessage gcmMessage = logicData.getMessage();
                if (gcmMessage.metadataString == null && gcmMessage.metadata != null) {
                    gcmMessage.metadataString = gcmMessage.metadata.toString();
                }
                manager.collectEvent("NotifyMessageContentDownloadTimeoutExpired", state, props,
                        gcmMessage.metadataString, getSyncPriority());
                // Marks the content download as given up before moving on, so the message goes to
                // NOTIFIED without its content.
                pushLogicData.ignoreContentDownload = true;
                return NotifyLogicStateEnum.NOTIFIED;
            }
            case NOTIFY_DOWNLOAD_BATCH: {
                String downloadPath = MessageBusUtils.getArg(message, String.class, 0);
                Boolean downloaded = MessageBusUtils.getArg(message, Boolean.class, 1);
                // Results for other batches, or any result that arrives before contentPath is set,
                // fall through to WAITING_FOR_CONTENT.
                if (!TextUtils.equals(downloadPath, contentPath)) {
                    break;
                }
                FileLog.v("NotifyPushStateWaitingForContent", "Download content for %s is %s", logicData.getKey(), downloaded);
                if (downloaded) {
                    return NotifyLogicStateEnum.NOTIFIED;
                }

                // A failed download is only reported; the state keeps waiting, and the timeout
                // alarm is still the way out.
                EventManager manager = eventManager.get();
                Map props = getEventProps();
                NotifyGcmMessage gcmMessage = logicData.getMessage();
                if (gcmMessage.metadataString == null && gcmMessage.metadata != null) {
                    gcmMessage.metadataString = gcmMessage.metadata.toString();
                }
                manager.collectEvent("NotifyMessageErrorType", "ContentDownloadError(General)", props,
                        gcmMessage.metadataString, getSyncPriority());
                break;
            }
            default: {
                break;
            }
        }
        // Unmatched or non-final messages keep the message waiting.
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT;
    }

    private NotifyLogicStateEnum scheduleTimeoutAlarm() {
        // Delay equals the configured timeout minus the time already elapsed, plus one second, so
        // that when the alarm fires the elapsed time has passed the timeout: with a 30000 ms
        // timeout and 10000 ms elapsed, the alarm is set for 21000 ms and fires at about 31000 ms
        // elapsed, which is at least 30000.
        long timeout = settings.get().getContentDownloadTimeout() - (System.currentTimeMillis() - logicData.getTimestamp()) + 1000L;
        FileLog.v("NotifyPushStateWaitingForContent", "Schedule alarm on %s with timeout %d ms", logicData.getKey(), timeout);
        // A negative delay means the deadline has already passed; elapsed time is measured again
        // and checked directly instead of setting up an alarm.
        if (timeout < 0) {
            long diff = System.currentTimeMillis() - logicData.getTimestamp();
            final int timeoutConfig = settings.get().getContentDownloadTimeout();
            FileLog.v("NotifyPushStateWaitingForContent", "Handle notification timeout expired on %s. Diff: %d. Timeout: %d", logicData.getKey(), diff, timeoutConfig);
            if (diff < timeoutConfig) {
                scheduleTimeoutAlarm();
                return NotifyLogicStateEnum.WAITING_FOR_CONTENT;
            } else {
                // Past the deadline, a timeout event is reported and the download is marked
                // ignored, matching the alarm path in handleBusMessage.
                EventManager manager = eventManager.get();
                if (logicData.state == null) {
                    logicData.state = NotifyLogicStateEnum.INITIAL;
                }
                NotifyLogicStateEnum state = logicData.state;
                Map props = getEventProps();
                NotifyGcmMessage gcmMessage = logicData.getMessage();
                if (gcmMessage.metadataString == null && gcmMessage.metadata != null) {
                    gcmMessage.metadataString = gcmMessage.metadata.toString();
                }
                manager.collectEvent("NotifyMessageContentDownloadTimeoutExpired", state, props,
                        gcmMessage.metadataString, getSyncPriority());
                pushLogicData.ignoreContentDownload = true;
                return NotifyLogicStateEnum.NOTIFIED;
            }
        } else {
            // The action name and notification_id extra set here are what handleBusMessage matches
            // and what onStateChanged uses to cancel the alarm.
            alarmManager.get().createBuilder()
                    .setAction(BusMessageType.NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS.name())
                    .putExtra("notification_id", logicData.getKey())
                    .setTimeout(timeout)
                    .setUp();
            return NotifyLogicStateEnum.WAITING_FOR_CONTENT;
        }
    }

}
