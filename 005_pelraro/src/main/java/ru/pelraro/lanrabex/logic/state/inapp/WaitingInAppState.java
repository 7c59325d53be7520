/*
 * Waiting state for in-app messages. It holds until the app is in foreground, the trigger events
 * have fired and the landing content is downloaded, then records the show time and moves to
 * LANDED. On entry it restarts trigger event listening through an InAppEventsHandler and starts a
 * batch download of the landing URLs. After each bus message the download flag or event state may
 * change, and then all three conditions are checked again. The events handler and the timeout
 * calculator share the same in-app logic data, which holds the event and show history state.
 */
package ru.pelraro.lanrabex.logic.state.inapp;

import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Arrays;
import java.util.Collections;

import ru.pelraro.lanrabex.api.AppStateTracker;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.helpers.InAppEventsHandler;
import ru.pelraro.lanrabex.logic.helpers.InAppTimeoutCalculator;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyFireHandlerData;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;
import ru.pelraro.lanrabex.storage.download.NotifyDownloadManager;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

/**
 * InApp notification logic waiting point.
 * Gives {@link NotifyLogicStateEnum#LANDED} once the app is in foreground,
 * all trigger events fired and the content is downloaded.
 */

public final class WaitingInAppState extends NotifyLogicState {

    /**
     * Path returned by the batch download. Download results are matched against it to tell this
     * message's download from others; it stays null when nothing had to be downloaded.
     */
    @Nullable
    private String downloadPath = null;
    /**
     * Set to true on entry when no download is needed; otherwise set from the
     * NOTIFY_DOWNLOAD_BATCH result for the matching path.
     */
    public boolean contentDownloaded;
    public InAppEventsHandler eventsHandler;
    /**
     * Holds the show timestamps and the settings updated when the message lands.
     */
    public final InAppTimeoutCalculator fireHandler;
    private final NotifyInAppLogicData inAppData;
    private final Lazy<AppStateTracker> appStateTracker;
    private final NotifyDownloadManager downloadManager;

    public WaitingInAppState(@NonNull NotifyLogicData logicData,
                             @NonNull Lazy<MessageBus> messageBus,
                             @NonNull ApiManager apiManager,
                             @NonNull Lazy<EventManager> eventManager,
                             @NonNull Lazy<AppStateTracker> appStateTracker,
                             @NonNull NotifyDownloadManager downloadManager,
                             @NonNull Lazy<NotifyApiSettings> settings,
                             @NonNull Lazy<NetworkManager> networkManager) throws NotifyGcmMessage.IllegalContentException {
        super(NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT, logicData, messageBus, settings, networkManager);
        this.appStateTracker = appStateTracker;
        this.downloadManager = downloadManager;
        // The logic data must be NotifyInAppLogicData; any other kind makes the constructor fail
        // with ClassCastException.
        this.inAppData = (NotifyInAppLogicData) logicData;
        // Built before the events handler because the handler receives it.
        this.fireHandler = new InAppTimeoutCalculator(inAppData, logicData.getMessage(), settings);
        this.eventsHandler = new InAppEventsHandler(inAppData, this, logicData.getMessage(), messageBus, apiManager, eventManager, appStateTracker, fireHandler);
    }

    /**
     *  States' action
     */

    @Override
    public final @NonNull NotifyLogicStateEnum handleStateChange(@Nullable NotifyLogicStateEnum previousState) throws NotifyGcmMessage.IllegalContentException {
        FileLog.v("NotifyInAppStateWaiting", "Init for message %s. All Event triggered: %s", logicData.getKey(), eventsHandler.canFire());

        // Listening restarts on every entry, including a return from LANDED, where listening was
        // stopped before landing.
        eventsHandler.restartListening();

        String path = downloadManager.downloadBatch(collectLandingUrls());

        // A null path is taken to mean every file is already present, so content counts as
        // downloaded at once.
        if (path == null) {
            contentDownloaded = true;
            FileLog.v("NotifyInAppStateWaiting", "All file already download for %s", logicData.getKey());
        } else {
            this.downloadPath = path;
        }

        // Entry never lands directly; the landing check is made only in handleBusMessage.
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
    }

    @Override
    public final @Nullable
    NotifyLogicStateEnum handleBusMessage(@NonNull BusMessageType messageType, @NonNull Message message) throws NotifyGcmMessage.IllegalContentException {
        switch (messageType) {
            case NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE: {
                String messageId = MessageBusUtils.getArg(message, String.class);
                NotifyGcmMessage gcmMessage = logicData.getMessage();
                // A FIRE message is for this state only if its id equals the tag of an INAPP
                // message, or the push id of any other type.
                String ownId = gcmMessage.type == NotifyGcmMessage.MessageType.INAPP ? gcmMessage.getTag() : gcmMessage.getPushId();
                if (ownId.equals(messageId)) {
                    NotifyGcmMessage inAppMessage = logicData.getMessage();
                    if (inAppMessage.type != NotifyGcmMessage.MessageType.INAPP) {
                        throw new NotifyGcmMessage.IllegalContentException("No inapp for type " + inAppMessage.type);
                    }
                    NotifyGcmMessage.InApp inApp = inAppMessage.inapp;
                    if (inApp == null) {
                        FileLog.e("NotifyGcmMessage", "InApp must be set");
                        throw new NotifyGcmMessage.IllegalContentException("Alias must be set");
                    }
                    if (inApp.trigger_events == null) {
                        // A missing trigger list is replaced by an empty one so that the log line
                        // below can print it.
                        inApp.trigger_events = Collections.emptyList();
                    }
                    FileLog.v("NotifyInAppStateWaiting", "All event for message %s handled! Events: %s", messageId, Arrays.toString(inApp.trigger_events.toArray()));
                    postUpdateData();
                }
                break;
            }
            case NOTIFY_INAPP_REMOVE: {
                String messageId = MessageBusUtils.getArg(message, String.class);

                // A remove request for this key drops the stored event and fire data and resets
                // the handler's events.
                if (TextUtils.equals(logicData.getKey(), messageId)) {
                    inAppData.notifyEventsHandlerData = null;
                    inAppData.notifyFireHandlerData = null;

                    eventsHandler.resetEvents();
                }
                break;
            }

            case NOTIFY_DOWNLOAD_BATCH: {
                String path = MessageBusUtils.getArg(message, String.class, 0);
                // Argument 0 is the batch path and argument 1 the result. A false result for the
                // matching path sets the flag back to false.
                Boolean downloaded = MessageBusUtils.getArg(message, Boolean.class, 1);

                if (TextUtils.equals(path, downloadPath)) {
                    contentDownloaded = downloaded;
                    FileLog.v("NotifyInAppStateWaiting", "Download content for %s is %s", logicData.getKey(), downloaded);
                }
                break;
            }
            default:
                break;
        }

        // The check below runs after every message type, including ones not handled above, so any
        // message can complete the landing once all three conditions hold.
        FileLog.v("NotifyInAppStateWaiting", "Check complete inapp %s. AllEventTriggered: %s. AllDownload: %s", logicData.getKey(), eventsHandler.canFire(), contentDownloaded);

        if (appStateTracker.get().getStateTracker().isForeground
                && eventsHandler.canFire()
                && contentDownloaded) {
            FileLog.v("NotifyInAppStateWaiting", "Landed!");

            // stop listening for trigger events
            InAppEventsHandler handler = this.eventsHandler;
            // A null list means the handler is not listening. Removing and clearing it stops
            // trigger events from reaching the handler while landed.
            if (handler.listeningEvents != null) {
                handler.eventManager.get().removeEventList(handler.listeningEvents, handler);
                FileLog.v("NotifyInAppEventsHandler", "Stop listening events %s", Arrays.toString(handler.listeningEvents.toArray()));
                handler.listeningEvents = null;
            }

            // remember the show time, keeping at most "limit" timestamps
            FileLog.v("NotifyInAppFireHandler", "Handle on fire");
            NotifyFireHandlerData fireHandlerData = fireHandler.fireHandlerData;
            long currentTimeMillis = System.currentTimeMillis();
            // With limit 3 and timestamps [t1, t2, t3], t1 is dropped before the new time is
            // added, leaving [t2, t3, now]. A limit of 0 never trims.
            if (fireHandlerData.limit != 0 && fireHandlerData.timestamps.size() == fireHandlerData.limit) {
                fireHandlerData.timestamps.removeFirst();
            }
            fireHandlerData.timestamps.addLast(currentTimeMillis);
            // The settings also record when an in-app message was last shown.
            fireHandler.settings.get().markLastShowInApp();

            eventsHandler.resetEvents();

            return NotifyLogicStateEnum.LANDED;
        }

        // If any condition is unmet, the message keeps waiting for further bus messages.
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
    }
}
