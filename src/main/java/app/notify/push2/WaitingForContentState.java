/*
 * Holds a push message until its content has downloaded, with a deadline counted from the message
 * timestamp. init arms a timeout alarm, then starts the batch download and keeps the returned id
 * in contentPath; a successful matching batch moves the message to NOTIFIED. When this message's
 * alarm fires after the content-download timeout, the message goes to NOTIFIED with
 * ignoreContentDownload set, so PushNotifiedState shows it without content; an alarm that fires
 * early is armed again. onChangeStateTo cancels the alarm.
 */
package app.notify.push2;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import app.notify.push.NotifyPushStateBase;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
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

public class WaitingForContentState extends NotifyLogicState {

    @NonNull
    public final NotifyDownloadManager downloadManager;
    @NonNull
    public final Lazy<EventManager> eventManager;
    @NonNull
    public final Lazy<AlarmManager> alarmManager;
    @NonNull
    public final NotifyPushStateBase stateGuard;
    @NonNull
    public final NotifyPushLogicData pushLogicData;

    /**
     * Id returned by downloadBatch for the pending batch; only NOTIFY_DOWNLOAD_BATCH messages
     * whose first argument equals it are acted on. It stays null when init finds nothing to
     * download or ends early.
     */
    public String contentPath;

    public WaitingForContentState(@NonNull NotifyLogicData data,
                                  @NonNull NotifyDownloadManager downloadManager,
                                  @NonNull Lazy<MessageBus> messageBus,
                                  @NonNull Lazy<NotifyApiSettings> apiSettings,
                                  @NonNull Lazy<EventManager> eventManager,
                                  @NonNull Lazy<NotificationBarManager> notificationBarManager,
                                  @NonNull Lazy<AlarmManager> alarmManager,
                                  @NonNull Lazy<NetworkManager> networkManager) {
        // The state enum is fixed here, unlike PushNotifiedState, which receives it from its
        // caller.
        super(NotifyLogicStateEnum.WAITING_FOR_CONTENT, data, messageBus, apiSettings, networkManager);
        this.downloadManager = downloadManager;
        this.alarmManager = alarmManager;
        this.eventManager = eventManager;

        this.pushLogicData = (NotifyPushLogicData) data;
        this.stateGuard = new NotifyPushStateBase(data, apiSettings, eventManager,
                notificationBarManager, this);

    }

    @NonNull
    @Override
    public NotifyLogicStateEnum init(@Nullable NotifyLogicStateEnum prevState) throws NotifyGcmMessage.IllegalContentException {
        if (stateGuard.handleTtlExpired()) {
            return NotifyLogicStateEnum.COMPLETED;
        }

        // The alarm is armed before the download starts; if the deadline has already passed,
        // scheduleTimeout returns NOTIFIED and no download is started.
        NotifyLogicStateEnum result = scheduleTimeout();
        if (NotifyLogicStateEnum.WAITING_FOR_CONTENT != result) {
            return result;
        }

        // A null id means every file is already cached, so the message can be shown at once.
        String contentPath = downloadManager.downloadBatch(getImageUrls());
        if (contentPath == null) {
            FileLog.v("NotifyPushStateWaitingForContent",
                    "All file already download for %s", data.getKey());
            return NotifyLogicStateEnum.NOTIFIED;
        }

        this.contentPath = contentPath;
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT;
    }

    @Nullable
    @Override
    public NotifyLogicStateEnum handleMessage(@NonNull BusMessageType type, @NonNull Message message) {
        switch (type) {
            case NOTIFY_DOWNLOAD_BATCH: {
                String path = MessageBusUtils.getArg(message, String.class, 0);
                Boolean result = MessageBusUtils.getArg(message, Boolean.class, 1);

                // TextUtils.equals treats two nulls as equal; batches for other messages are
                // ignored.
                if (!TextUtils.equals(path, contentPath)) {
                    return NotifyLogicStateEnum.WAITING_FOR_CONTENT;
                } else {
                    FileLog.v("NotifyPushStateWaitingForContent",
                            "Download content for %s is %s", data.getKey(), result);

                    // A failed download keeps the state waiting and does not retry here; the
                    // timeout alarm later moves the message on without content.
                    if (result) {
                        return NotifyLogicStateEnum.NOTIFIED;
                    } else {
                        ((EventManager) eventManager.get())
                                .collectEvent("NotifyMessageErrorType", "ContentDownloadError(General)",
                                        getEventProperties(), data.getMessage().getMetadataString(), getEventFlags());

                        return NotifyLogicStateEnum.WAITING_FOR_CONTENT;
                    }
                }
            }
            case NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS: {
                Bundle extras = MessageBusUtils.getArg(message, Bundle.class);
                // The notification_id extra set by scheduleTimeout is compared with this message's
                // key, so timeout alarms for other messages are ignored.
                String messageId = extras.getString("notification_id");
                if (messageId != null && messageId.equals(data.getKey())) {
                    return onTimeoutExpired();
                } else {
                    return NotifyLogicStateEnum.WAITING_FOR_CONTENT;
                }
            }
        }
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT;
    }

    @Override
    public void onChangeStateTo(NotifyLogicStateEnum stateEnum) {
        super.onChangeStateTo(stateEnum);

        ((AlarmManager) this.alarmManager.get()).createBuilder()
                .setAction(BusMessageType.NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS.name())
                .putExtra("notification_id", data.getKey())
                .cancel();
    }

    public final NotifyLogicStateEnum scheduleTimeout() {
        Integer timeout = apiSettings.get().getContentDownloadTimeout();
        // Milliseconds left until timestamp plus timeout, plus a 1000 ms margin so that diff has
        // reached the timeout when the alarm fires. Example: a 30000 timeout with 10000 ms elapsed
        // gives 21000; with 32000 elapsed it gives -1000, which is handled at once.
        long waitTime = timeout - (System.currentTimeMillis() - data.getTimestamp()) + 1000L;
        FileLog.v("NotifyPushStateWaitingForContent",
                "Schedule alarm on %s with timeout %d ms", data.getKey(), waitTime);

        // A negative wait means the deadline passed more than 1000 ms ago, so onTimeoutExpired
        // takes its NOTIFIED branch and does not call back into scheduleTimeout.
        if (waitTime < 0) {
            return onTimeoutExpired();
        }

        ((AlarmManager) this.alarmManager.get()).createBuilder()
                .setAction(BusMessageType.NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS.name())
                .putExtra("notification_id", data.getKey())
                .setTimeout(waitTime).setUp();

        return NotifyLogicStateEnum.WAITING_FOR_CONTENT;
    }

    public final NotifyLogicStateEnum onTimeoutExpired() {
        long diff = System.currentTimeMillis() - data.getTimestamp();
        int timeout = apiSettings.get().getContentDownloadTimeout();
        FileLog.v("NotifyPushStateWaitingForContent",
                "Handle notification timeout expired on %s. Diff: %d. Timeout: %d",
                data.getKey(), diff, timeout);

        // An alarm that fires before the timeout is armed again for the remaining time plus the
        // margin, and the state keeps waiting; scheduleTimeout's return value is not used.
        if (diff < timeout) {
            scheduleTimeout();
            return NotifyLogicStateEnum.WAITING_FOR_CONTENT;
        } else {
            ((EventManager) eventManager.get())
                    .collectEvent("NotifyMessageContentDownloadTimeoutExpired", data.getState(),
                            getEventProperties(), data.getMessage().getMetadataString(), getEventFlags());

            // This flag makes PushNotifiedState.isContentReady return true, so the message is
            // shown without waiting for content.
            pushLogicData.ignoreContentDownload = true;

            return NotifyLogicStateEnum.NOTIFIED;
        }
    }
}
