/*
 * Decides whether a notified push message in the PRE_SHOW state can be shown yet, by checking its
 * server TTL and then requesting its content files from the download manager. handleStateChange
 * first drops an expired message by cancelling its bar entry and returning COMPLETED, unless
 * keepExpiredNotification() keeps it. It then starts a batch download and remembers the returned
 * path in contentPath. handleBusMessage matches later NOTIFY_DOWNLOAD_BATCH results against that
 * path and moves to NOTIFIED only on success. All other bus messages go to the parent class, but a
 * NOTIFIED result from there is held back as PRE_SHOW.
 */
package ru.pelraro.lanrabex.logic.state.notified;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Map;

import ru.pelraro.lanrabex.api.AppStateTracker;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import ru.pelraro.lanrabex.storage.download.NotifyDownloadManager;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.ui.notifications.NotificationBarManager;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

public final class NotifyPushStatePreShow extends NotifyPushStateNotified {

    /**
     * Path returned by the last downloadBatch call; a download result whose path differs from it
     * belongs to another batch and is ignored.
     */
    private String contentPath;

    public NotifyPushStatePreShow(@NonNull NotifyLogicData logicData,
                                  @NonNull Lazy<MessageBus> messageBus,
                                  @NonNull Lazy<NotifyApiSettings> settings,
                                  @NonNull Lazy<EventManager> eventManager,
                                  @NonNull Lazy<NotificationBarManager> notificationBarManager,
                                  @NonNull AppStateTracker appStateTracker,
                                  @NonNull Context context,
                                  @NonNull NotifyDownloadManager downloadManager,
                                  @NonNull ActionExecutor actionExecutor,
                                  @NonNull NotifyRequestFactory requestFactory,
                                  @NonNull Lazy<NetworkManager> networkManager) {
        super(NotifyLogicStateEnum.PRE_SHOW, logicData, messageBus, settings, eventManager,
                notificationBarManager, appStateTracker, context, downloadManager, actionExecutor,
                requestFactory, networkManager);
    }

    @Override
    @NonNull
    public NotifyLogicStateEnum handleStateChange(@Nullable NotifyLogicStateEnum previousState) throws NotifyGcmMessage.IllegalContentException {
        NotifyGcmMessage gcmMessage = stateHelper.logicData.getMessage();
        // A message without ttl never expires here; with a ttl it is expired when
        // validateServerTTL rejects its issue_time plus ttl.
        boolean isExpired = gcmMessage.ttl != null
                && !stateHelper.settings.get().validateServerTTL(gcmMessage.issue_time, gcmMessage.ttl.longValue());
        if (isExpired) {
            FileLog.d("NotifyPushStateBase", "Notification has been expired by ttl when show notification");
            // The expiration event is reported only once per notification
            if (!stateHelper.logicData.ttlExpiredSend) {
                EventManager manager = stateHelper.eventManager.get();
                NotifyLogicData helperData = stateHelper.logicData;
                // A missing state is reported as INITIAL and also written back, so the event
                // always carries a state.
                if (helperData.state == null) {
                    helperData.state = NotifyLogicStateEnum.INITIAL;
                }
                NotifyLogicStateEnum state = helperData.state;
                Map props = stateHelper.state.getEventProps();
                NotifyGcmMessage expiredMessage = stateHelper.logicData.getMessage();
                // Cache the metadata string on the message
                if (expiredMessage.metadataString == null && expiredMessage.metadata != null) {
                    expiredMessage.metadataString = expiredMessage.metadata.toString();
                }
                manager.collectEvent("NotifyMessageExpiredTtl", state, props, expiredMessage.metadataString,
                        stateHelper.state.getSyncPriority());
                stateHelper.logicData.ttlExpiredSend = true;
            }
            // Unless the helper keeps expired notifications, the shown entry is removed by key and
            // the message ends; if it is kept, processing falls through to the download step.
            if (!stateHelper.keepExpiredNotification()) {
                stateHelper.notificationBarManager.get().cancel(stateHelper.logicData.getKey());
                return NotifyLogicStateEnum.COMPLETED;
            }
        }

        // A null path means there is nothing left to fetch, so the message goes straight to
        // NOTIFIED without waiting for a bus result.
        final String path = downloadManager.downloadBatch(getContentUrls());
        if (path == null) {
            FileLog.v("NotifyPushStatePreShow", "All file already download for %s", logicData.getKey());
            return NotifyLogicStateEnum.NOTIFIED;
        }
        this.contentPath = path;

        NotifyLogicStateEnum restoreState;
        // With no previous state, restoreToast() is used; otherwise restoreNotification() is.
        if (previousState == null) {
            restoreState = restoreToast();
        } else {
            restoreState = restoreNotification();
        }

        // A null restore result keeps the message in PRE_SHOW until the download result arrives on
        // the bus.
        return restoreState != null ? restoreState : NotifyLogicStateEnum.PRE_SHOW;
    }

    @Override
    boolean isContentDownloadNeeded() throws NotifyGcmMessage.IllegalContentException {
        return true;
    }

    @Nullable
    @Override
    public NotifyLogicStateEnum handleBusMessage(@NonNull BusMessageType msg, @NonNull Message message) throws NotifyGcmMessage.IllegalContentException {
        if (msg == BusMessageType.NOTIFY_DOWNLOAD_BATCH) {
            String downloadPath = MessageBusUtils.getArg(message, String.class, 0);
            Boolean downloaded = MessageBusUtils.getArg(message, Boolean.class, 1);
            // TextUtils.equals treats two nulls as equal, so a null path matches only while
            // contentPath is also null.
            if (!TextUtils.equals(downloadPath, contentPath)) {
                return NotifyLogicStateEnum.PRE_SHOW;
            }
            FileLog.v("NotifyPushStatePreShow", "Download content for %s is %s", logicData.getKey(), downloaded);
            if (downloaded) {
                return NotifyLogicStateEnum.NOTIFIED;
            }

            // A failed download is logged as a general content error event, and the state stays
            // PRE_SHOW, so the message is not shown without its content.
            EventManager manager = eventManager.get();
            Map props = getEventProps();
            NotifyGcmMessage gcmMessage = logicData.getMessage();
            if (gcmMessage.metadataString == null && gcmMessage.metadata != null) {
                gcmMessage.metadataString = gcmMessage.metadata.toString();
            }
            manager.collectEvent("NotifyMessageErrorType", "ContentDownloadError(General)", props,
                    gcmMessage.metadataString, getSyncPriority());
            return NotifyLogicStateEnum.PRE_SHOW;
        } else {
            NotifyLogicStateEnum state = super.handleBusMessage(msg, message);
            // The parent may answer NOTIFIED, but this state must not advance before its own
            // download result arrives, so that answer is replaced by PRE_SHOW; any other result
            // passes through.
            return state == NotifyLogicStateEnum.NOTIFIED ? NotifyLogicStateEnum.PRE_SHOW : state;
        }
    }
}
