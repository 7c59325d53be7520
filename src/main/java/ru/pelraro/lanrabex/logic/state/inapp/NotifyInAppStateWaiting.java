/*
 * Holds an in-app message until it may be shown. The constructor builds a fire handler and an
 * events handler over the same in-app logic data. init starts the events handler listening and
 * requests the image downloads. Each bus message first updates the download, removal, trigger or
 * session bookkeeping, and then the landing check runs. The check requires a foreground app, a
 * complete events handler and downloaded images, and then decides whether the loaded data is
 * usable in the current session. If it is, listening stops, the fire handler fires, the events
 * handler is reset and LANDED is returned. If it is not, a data fetch is posted and the state
 * keeps waiting.
 */
package ru.pelraro.lanrabex.logic.state.inapp;

import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Arrays;
import java.util.Map;

import ru.pelraro.lanrabex.api.AppStateTracker;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.helpers.NotifyInAppEventsHandler;
import ru.pelraro.lanrabex.logic.helpers.NotifyInAppFireHandler;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;
import ru.pelraro.lanrabex.storage.download.NotifyDownloadManager;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

public class NotifyInAppStateWaiting extends NotifyLogicState {

    @Nullable
    public String updateSessionId = null;
    /**
     * True once the image batch has finished with a success status, or right away in init when no
     * download was needed.
     */
    public boolean allDownloaded;
    @NonNull
    public final NotifyInAppFireHandler fireHandler;
    @NonNull
    public final NotifyInAppEventsHandler eventsHandler;
    /**
     * The same object as the data passed to the constructor, cast to the in-app type; both
     * handlers are built over it.
     */
    @NonNull
    public final NotifyInAppLogicData logicData;

    @NonNull
    public final Lazy<AppStateTracker> appStateTracker;

    /**
     * Key of the batch started by init, used to pick out this state's NOTIFY_DOWNLOAD_BATCH
     * results; stays null when nothing needed downloading.
     */
    @Nullable
    public String downloadKey = null;

    @NonNull
    public final NotifyDownloadManager downloadManager;

    public NotifyInAppStateWaiting(@NonNull final NotifyLogicData data,
                                   @NonNull final Lazy<MessageBus> messageBus,
                                   @NonNull final ApiManager apiManager,
                                   @NonNull final Lazy<EventManager> eventManager,
                                   @NonNull Lazy<AppStateTracker> appStateTracker,
                                   @NonNull final NotifyDownloadManager downloadManager,
                                   @NonNull final Lazy<NotifyApiSettings> apiSettings,
                                   @NonNull final Lazy<NetworkManager> networkManager) throws NotifyGcmMessage.IllegalContentException {
        super(NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT, data, messageBus,
                apiSettings, networkManager);
        this.appStateTracker = appStateTracker;
        this.downloadManager = downloadManager;
        // The field must be assigned before the next two lines, because they pass this field and
        // not the constructor parameter to the handlers.
        this.logicData = (NotifyInAppLogicData) data;
        // The fire handler is built first because the events handler takes it as an argument.
        this.fireHandler = new NotifyInAppFireHandler(logicData, data.getMessage(), apiSettings);
        this.eventsHandler = new NotifyInAppEventsHandler(logicData, this, data.getMessage(),
                messageBus, apiManager, eventManager, appStateTracker, fireHandler);
    }

    /**
     * Adds this state's flag and handler objects to the debug map, then lets each handler add its
     * own entries.
     */
    public void putDebugData(@NonNull final Map<String, Object> debugData) {
        debugData.put("allDownload", allDownloaded);
        debugData.put("notifyFireHandler", fireHandler);
        debugData.put("notifyFireHandlerData", logicData.notifyFireHandlerData);
        debugData.put("notifyInAppEventsHandler", eventsHandler);
        fireHandler.putDebugData(debugData);
        eventsHandler.putDebugData(debugData);
    }

    @NonNull
    @Override
    public NotifyLogicStateEnum init(@Nullable NotifyLogicStateEnum previousState) throws NotifyGcmMessage.IllegalContentException {
        FileLog.v(NotifyInAppStateWaiting.class.getSimpleName(), "Init for message %s", data.getKey());
        // Listening starts before the download is requested, so trigger events arriving during the
        // download are still counted.
        eventsHandler.startListening();
        // A null key means every image is already present, so the download condition is met right
        // away.
        final String key = downloadManager.downloadBatch(getImageUrls());
        if (key == null) {
            allDownloaded = true;
            FileLog.v(NotifyInAppStateWaiting.class.getSimpleName(),
                    "All file already download for %s", data.getKey());
        } else {
            downloadKey = key;
        }
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
    }

    @Nullable
    @Override
    public NotifyLogicStateEnum handleMessage(@NonNull BusMessageType messageType,
                                              @NonNull Message message) throws NotifyGcmMessage.IllegalContentException {
        switch (messageType) {
            case NOTIFY_INAPP_REMOVE: {
                final String key = MessageBusUtils.getArg(message, String.class);
                // Removing this message clears both handlers' stored data and resets the events
                // handler.
                if (TextUtils.equals(data.getKey(), key)) {
                    logicData.notifyEventsHandlerData = null;
                    logicData.notifyFireHandlerData = null;
                    eventsHandler.reset();
                }
                break;
            }
            case NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE: {
                final String key = MessageBusUtils.getArg(message, String.class);
                // This case is matched against the message id rather than the logic data key that
                // the other cases use.
                if (data.getMessage().getMessageId().equals(key)) {
                    FileLog.v(NotifyInAppStateWaiting.class.getSimpleName(),
                            "All event for message %s handled! Events: %s", key, Arrays.toString(data.getMessage().getInapp().getTriggerEvents().toArray()));
                    notifyUpdateStateData();
                }
                break;
            }
            case NOTIFY_INAPP_UPDATED: {
                final String key = MessageBusUtils.getArg(message, String.class);
                if (TextUtils.equals(data.getKey(), key)) {
                    // Remembers which session the update arrived in, for the session check below.
                    updateSessionId = appStateTracker.get().getAppState().getSessionId();
                }
                break;
            }
            case NOTIFY_DOWNLOAD_BATCH: {
                final String key = MessageBusUtils.getArg(message, String.class, 0);
                final Boolean status = MessageBusUtils.getArg(message, Boolean.class, 1);
                // Results for other batches are ignored; a false status keeps the in-app waiting.
                if (TextUtils.equals(key, downloadKey)) {
                    allDownloaded = status;
                    FileLog.v(NotifyInAppStateWaiting.class.getSimpleName(),
                            "Download content for %s is %s", data.getKey(), status);
                }
                break;
            }
        }
        FileLog.v(NotifyInAppStateWaiting.class.getSimpleName(),
                "Check complete inapp %s. AllDownload: %s", data.getKey(), allDownloaded);

        boolean isLanded = false;
        // All three conditions must hold. Because of short-circuiting, checkComplete is not called
        // while the app is in the background.
        if (appStateTracker.get().getAppState().foreground && eventsHandler.checkComplete() && allDownloaded) {
            final String lastSessionId = logicData.lastSessionId;
            boolean needReload = false;

            boolean noCheckBeforeShowing = false;
            try {
                final Boolean value = logicData.getMessage().getInapp().no_check_before_showing;
                // A missing flag counts as false, and an IllegalContentException while reading it
                // leaves the flag false.
                noCheckBeforeShowing = value != null ? value : false;
            } catch (NotifyGcmMessage.IllegalContentException e) {
                e.printStackTrace();
            }

            // Decision: a set flag always lands. A null saved session always reloads. Otherwise
            // the in-app lands if the update session equals the current one, or else if the saved
            // session equals the current one. Example: saved "s1", current "s2", update null gives
            // a reload; with update "s2" it lands.
            if (noCheckBeforeShowing) {
                FileLog.d(NotifyInAppStateWaiting.class.getSimpleName(), "Check before showing disabled!");
            } else if (lastSessionId == null) {
                FileLog.d(NotifyInAppStateWaiting.class.getSimpleName(), "SessionId is null");
                needReload = true;
            } else {
                final String currentSessionId = appStateTracker.get().getAppState().getSessionId();

                FileLog.d(NotifyInAppStateWaiting.class.getSimpleName(),
                        String.format("Current sessionId=%s, saved sessionId=%s, update sessionId=%s",
                                currentSessionId, lastSessionId, updateSessionId));

                if (updateSessionId != null && updateSessionId.equals(currentSessionId)) {
                    needReload = false;
                } else {
                    needReload = !lastSessionId.equals(currentSessionId);
                }
            }

            if (needReload) {
                FileLog.d(NotifyInAppStateWaiting.class.getSimpleName(), "Inapp loaded  not current session. Need reload inapp");
                // Posts a fetch request with a null argument and keeps waiting; the whole check
                // runs again on the next bus message.
                messageBus.get().post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_INAPP_FETCH_DATA, null));
            } else {
                isLanded = true;
            }
        }

        if (isLanded) {
            FileLog.v(NotifyInAppStateWaiting.class.getSimpleName(), "Landed!");
            // Listening stops before firing, so no further events are counted. The events handler
            // is reset after the fire.
            eventsHandler.stopListening();
            fireHandler.onFire();
            eventsHandler.reset();
            return NotifyLogicStateEnum.LANDED;
        }
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
    }
}
