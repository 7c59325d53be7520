/*
 * Holds a notification in PRE_SHOW while its images download, showing or restoring its toast in
 * the meantime. init starts a download batch for the image URLs and stores the batch key, which
 * handleMessage later matches against NOTIFY_DOWNLOAD_BATCH results. A successful batch moves the
 * logic to NOTIFIED; a failed one records an error event and stays in PRE_SHOW. Other bus messages
 * go to the inherited handler, and any NOTIFIED it returns is turned back into PRE_SHOW, so only
 * the download result can advance the logic. init has to run before batch messages arrive, because
 * downloadKey is set only there.
 */
package app.notify.push2;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import ru.pelraro.lanrabex.requests.NotifyRequestFactory;

import ru.pelraro.lanrabex.api.AppStateTracker;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.storage.download.NotifyDownloadManager;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.ui.notifications.NotificationBarManager;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

public class PreShowState extends PushNotifiedState {

    /**
     * Set only in init when a batch is started; each batch message is checked against it.
     */
    public String downloadKey;

    public PreShowState(final NotifyLogicData logicData, final Lazy<MessageBus> messageBus, final Lazy<NotifyApiSettings> apiSettings, final Lazy<EventManager> eventManager, final Lazy<NotificationBarManager> notificationBarManager, final AppStateTracker appStateTracker, final Context context, final NotifyDownloadManager notifyDownloadManager, final ActionExecutor actionExecutor, final NotifyRequestFactory actionFactory, final Lazy<NetworkManager> networkManager) {
        super(NotifyLogicStateEnum.PRE_SHOW, logicData, messageBus, apiSettings, eventManager, notificationBarManager, appStateTracker, context, notifyDownloadManager, actionExecutor, actionFactory, networkManager);
    }

    @Override
    public boolean isContentReady() throws NotifyGcmMessage.IllegalContentException {
        // Always reports content as ready while in this state, whatever the message holds.
        return true;
    }

    @Nullable
    @Override
    public NotifyLogicStateEnum handleMessage(@NonNull final BusMessageType busMessageType, @NonNull final Message message) throws NotifyGcmMessage.IllegalContentException {
        if (busMessageType == BusMessageType.NOTIFY_DOWNLOAD_BATCH) {
            final String key = MessageBusUtils.getArg(message, String.class, 0);
            final Boolean downloaded = MessageBusUtils.getArg(message, Boolean.class, 1);
            // Batches started for other notifications are ignored
            if (!TextUtils.equals(key, this.downloadKey)) {
                return NotifyLogicStateEnum.PRE_SHOW;
            }
            FileLog.v("NotifyPushStatePreShow", "Download content for %s is %s", data.getKey(), downloaded);
            // A successful batch is the only path from this state to NOTIFIED through
            // handleMessage.
            if (downloaded) {
                return NotifyLogicStateEnum.NOTIFIED;
            }
            // A failed batch is reported but the state does not change, so the logic keeps waiting
            // in PRE_SHOW instead of showing without its content.
            this.eventManager.get().collectEvent("NotifyMessageErrorType", "ContentDownloadError(General)", this.getEventProperties(), data.getMessage().getMetadataString(), this.getEventFlags());
            return NotifyLogicStateEnum.PRE_SHOW;
        } else {
            final NotifyLogicStateEnum handleMessage = super.handleMessage(busMessageType, message);
            // The notification is not shown until the content has been downloaded
            if (handleMessage == NotifyLogicStateEnum.NOTIFIED) {
                return NotifyLogicStateEnum.PRE_SHOW;
            }
            // Every other result of the base handler, null included, is passed through unchanged.
            return handleMessage;
        }
    }

    @NonNull
    @Override
    public NotifyLogicStateEnum init(@Nullable final NotifyLogicStateEnum notifyLogicStateEnum) throws NotifyGcmMessage.IllegalContentException {
        // An expired TTL completes the logic before any download is started.
        if (stateGuard.handleTtlExpired()) {
            return NotifyLogicStateEnum.COMPLETED;
        }
        final String downloadKey = downloadManager.downloadBatch(getImageUrls());
        // A null batch key is taken to mean there is nothing left to fetch, so the logic moves
        // straight to NOTIFIED without showing a toast here.
        if (downloadKey == null) {
            FileLog.v("NotifyPushStatePreShow", "All file already download for %s", data.getKey());
            return NotifyLogicStateEnum.NOTIFIED;
        }
        // Stored before the toast call so that batch messages arriving afterwards match this
        // notification.
        this.downloadKey = downloadKey;
        NotifyLogicStateEnum nextState;
        // With no previous state (a logic restored from storage) the notification is restored,
        // otherwise it is shown; a non-null result from either overrides PRE_SHOW.
        if (notifyLogicStateEnum == null) {
            nextState = this.restoreToast(false);
        }
        else {
            nextState = this.showToast();
        }
        if (nextState != null) {
            return nextState;
        }
        // For example, when showToast returns null, init returns PRE_SHOW and the logic waits for
        // the matching batch message.
        return NotifyLogicStateEnum.PRE_SHOW;
    }
}
