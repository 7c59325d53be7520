/*
 * Waiting state for an in-app message: it stays here until three conditions hold together: an
 * active app session, the events handler reporting that its trigger events fired, and every
 * landing image downloaded. currentState refreshes the handler's listeners and asks the content
 * storage to download each landing's icon and image, remembering the returned download id. Bus
 * messages for fired events, removal of this in-app and finished downloads are handled, and after
 * each one the three conditions are checked again. Once they all hold, event listening stops, the
 * show time is recorded in the show history and settings, the handler is reset with a fresh batch,
 * and the state moves to LANDED.
 */
package ru.pelraro.lanrabex.inapp.state;

import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.pelraro.lanrabex.api.AppSessionProvider;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.SettingsPlugin;
import ru.pelraro.lanrabex.logic.events.InAppEventsHandler;
import ru.pelraro.lanrabex.logic.events.ShowDelayCalculator;
import ru.pelraro.lanrabex.inapp.InAppObject;
import ru.pelraro.lanrabex.inapp.cache.InAppBatch;
import ru.pelraro.lanrabex.inapp.cache.InAppCachedObject;
import ru.pelraro.lanrabex.logic.inapp.cache.InAppShowHistory;
import ru.pelraro.lanrabex.state.NotifyStage;
import ru.pelraro.lanrabex.state.NotifyState;
import ru.pelraro.lanrabex.message.NotifyGcmMessage;
import ru.pelraro.lanrabex.storage.content.ContentStorage;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

public final class InAppStateWaiting extends NotifyState {

    /**
     * Id of the download started in currentState; it stays null if the storage had nothing to
     * fetch, and NOTIFY_DOWNLOAD_BATCH results are matched against it.
     */
    @Nullable
    private String contentId = null;

    private Lazy<AppSessionProvider> configLazy = null;
    /**
     * The same object passed to the constructor, cast to the cached type; a different InAppObject
     * type fails the cast with a ClassCastException.
     */
    private InAppCachedObject inAppData = null;
    public InAppEventsHandler eventHandler = null;
    public ShowDelayCalculator fireHandler = null;
    private ContentStorage storage = null;
    /**
     * Set to true at once when the storage returns no download id; otherwise it is set from the
     * matching NOTIFY_DOWNLOAD_BATCH result, which can also set it back to false.
     */
    public boolean allContentDownloaded = false;

    public InAppStateWaiting(InAppObject inAppObject, Lazy<MessageBus> messageBusLazy, ApiManager apiManager,
                             Lazy<EventManager> eventManagerLazy, Lazy<AppSessionProvider> configLazy,
                             ContentStorage storage, Lazy<SettingsPlugin> settingsLazy) {
        super(NotifyStage.WAITING_FOR_CONTENT_AND_EVENT, inAppObject, messageBusLazy);

        this.configLazy = configLazy;
        this.storage = storage;
        this.inAppData =  (InAppCachedObject) inAppObject;

        // The calculator is created first because the events handler takes it as an argument.
        this.fireHandler = new ShowDelayCalculator(this.inAppData, inAppObject.getMessage(), settingsLazy);
        this.eventHandler =  new InAppEventsHandler(this.inAppData, this, inAppObject.getMessage(), messageBusLazy,
                apiManager, eventManagerLazy, configLazy, this.fireHandler);
    }

    @Override
    public final NotifyStage currentState() {
        FileLog.v("NotifyInAppStateWaiting",
                "Init for message %s. All Event triggered: %s", this.content.getKey(), eventHandler.shouldFire());
        this.eventHandler.refreshListeners();
        NotifyGcmMessage notifyMessage = this.content.getMessage();
        // collect template content of every landing for download
        List<String> contentUrls = new ArrayList<>();
        // Null landings, and landings with no activity content, add no URLs.
        for (Map.Entry<String, NotifyGcmMessage.Settings.Landing> entry
                : NotifyGcmMessage.requireObject(notifyMessage.trigger.landingMap, "InAppLandingMap").entrySet()) {
            NotifyGcmMessage.Settings.Landing landing = entry.getValue();
            if (landing == null) {
                continue;
            }
            // Only ACTIVITY landings must carry activity content; landings of other types are used
            // only if they happen to have one.
            NotifyGcmMessage.Settings.Landing.ActivityContent activity =
                    landing.type == NotifyGcmMessage.Settings.Landing.Type.ACTIVITY
                            ? NotifyGcmMessage.requireObject(landing.activity, "Activity")
                            : landing.activity;
            if (activity == null) {
                continue;
            }
            NotifyGcmMessage.Settings.Landing.Template template = NotifyGcmMessage.requireObject(activity.template, "Template");
            if (template != null) {
                // Both URLs of each template are added; two templated landings give four entries.
                contentUrls.add(template.iconUrl);
                contentUrls.add(template.imageUrl);
            }
        }
        String downloadId = this.storage.downloadContent(contentUrls);
        // A null id from the storage means nothing is left to download, so the download condition
        // is met at once.
        if (downloadId == null) {
            this.allContentDownloaded = true;
            FileLog.v("NotifyInAppStateWaiting", "All file already download for %s", this.content.getKey());
        } else {
            this.contentId = downloadId;
        }
        return NotifyStage.WAITING_FOR_CONTENT_AND_EVENT;
    }

    @Nullable
    @Override
    public final NotifyStage handleMessage(@NonNull final BusMessageType messageType, @NonNull final Message message) {
        switch (messageType) {
            // The fire message carries a message id; messages meant for other in-apps are ignored.
            case NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE:
                String messageId = MessageBusUtils.getArg(message, String.class);
                if (this.content.getMessage().getMessageId().equals(messageId)) {
                    NotifyGcmMessage.Trigger trigger = this.content.getMessage().trigger;
                    if (trigger.events == null) {
                        // A null event list is replaced with an empty one so the log line below
                        // can call toArray on it.
                        trigger.events = Collections.emptyList();
                    }
                    FileLog.v("NotifyInAppStateWaiting", "All event for message %s handled! Events: %s",
                            messageId, Arrays.toString(trigger.events.toArray()));
                    postUpdate();
                }
            break;
            // Removal is matched on the content key, not the message id; TextUtils.equals also
            // treats a null argument as a plain mismatch.
            case NOTIFY_INAPP_REMOVE:
                String removeMessageId = MessageBusUtils.getArg(message, String.class);
                if (TextUtils.equals(this.content.getKey(), removeMessageId)) {
                    this.inAppData.batch = null;
                    this.inAppData.ids = null;

                    InAppEventsHandler handler = this.eventHandler;
                    FileLog.d("NotifyInAppEventsHandler", "Reset event for %s inapp", handler.message.getMessageId());
                    try {
                        // The handler stops listening only if it still holds an event list, and
                        // drops the list afterwards so this is not repeated.
                        if (handler.events != null) {
                            handler.eventManager.get().removeEventList(handler.events, handler);
                            FileLog.v("NotifyInAppEventsHandler", "Stop listening events %s",
                                    Arrays.toString(handler.events.toArray()));
                            handler.events = null;
                        }
                        // The batch is cleared and then rebuilt from the message, so the handler
                        // always ends with a fresh InAppBatch, and its delay timer starts over.
                        handler.inAppConfig.batch = null;
                        InAppCachedObject config = handler.inAppConfig;
                        if (config.batch == null) {
                            config.batch = new InAppBatch(config.getMessage());
                        }
                        handler.batch = config.batch;
                        handler.delayTimer.reset();
                        handler.refreshListeners();
                    } catch (NotifyGcmMessage.IllegalContentException e) {
                        // Bad message content is passed to safeThrow instead of being thrown from
                        // handleMessage.
                        DebugUtils.safeThrow("NotifyInAppEventsHandler", e, "Wrong message %s", e);
                    }
                }
            break;
            case NOTIFY_DOWNLOAD_BATCH:
                // Argument 0 is the download id and argument 1 its success flag; results for other
                // downloads are ignored.
                String batchId = MessageBusUtils.getArg(message, String.class, 0);
                Boolean isDownload = MessageBusUtils.getArg(message, Boolean.class, 1);
                if (TextUtils.equals(batchId, this.contentId)) {
                    this.allContentDownloaded = isDownload;
                    FileLog.v("NotifyInAppStateWaiting", "Download content for %s is %s",
                            this.content.getKey(), isDownload);
                }
            break;
        }

        // Every message type, including unknown ones, falls through to this completion check.
        FileLog.v("NotifyInAppStateWaiting", "Check complete inapp %s. AllEventTriggered: %s. AllDownload: %s",
                this.content.getKey(), this.eventHandler.shouldFire(), this.allContentDownloaded);

        // The checks are chained, so shouldFire is asked only when a session is active, and the
        // download flag only after that.
        boolean isComplete = this.configLazy.get().getSession().active;

        if (isComplete) {
            isComplete = this.eventHandler.shouldFire();
        }

        if (isComplete) {
            isComplete = this.allContentDownloaded;
        }

        if (isComplete) {
            FileLog.v("NotifyInAppStateWaiting", "Landed!");

            InAppEventsHandler handler = this.eventHandler;
            // Listening stops before the show is recorded, so events arriving now are not counted
            // toward this show.
            if (handler.events != null) {
                handler.eventManager.get().removeEventList(handler.events, handler);
                FileLog.v("NotifyInAppEventsHandler", "Stop listening events %s",
                        Arrays.toString(handler.events.toArray()));
                handler.events = null;
            }

            ShowDelayCalculator calculator = this.fireHandler;
            FileLog.v("NotifyInAppFireHandler", "Handle on fire");
            InAppShowHistory history = calculator.showHistory;
            // This time is appended to the history below; e.g. with maxSize 3 and stored times
            // [t1, t2, t3], t1 is dropped first, giving [t2, t3, now], while maxSize 0 never drops
            // any entry.
            long currentTimeMillis = System.currentTimeMillis();
            // keep at most maxSize show times
            if (history.maxSize != 0 && history.showTimes.size() == history.maxSize) {
                history.showTimes.removeFirst();
            }
            history.showTimes.addLast(currentTimeMillis);
            // The last in-app show is also marked in the settings plugin, alongside the
            // per-message history.
            calculator.settingsLazy.get().markLastShowInApp();

            // This is the same reset as in the NOTIFY_INAPP_REMOVE branch, so a later show has to
            // collect its events again from a new batch.
            InAppEventsHandler resetHandler = this.eventHandler;
            FileLog.d("NotifyInAppEventsHandler", "Reset event for %s inapp", resetHandler.message.getMessageId());
            try {
                if (resetHandler.events != null) {
                    resetHandler.eventManager.get().removeEventList(resetHandler.events, resetHandler);
                    FileLog.v("NotifyInAppEventsHandler", "Stop listening events %s",
                            Arrays.toString(resetHandler.events.toArray()));
                    resetHandler.events = null;
                }
                resetHandler.inAppConfig.batch = null;
                InAppCachedObject config = resetHandler.inAppConfig;
                if (config.batch == null) {
                    config.batch = new InAppBatch(config.getMessage());
                }
                resetHandler.batch = config.batch;
                resetHandler.delayTimer.reset();
                resetHandler.refreshListeners();
            } catch (NotifyGcmMessage.IllegalContentException e) {
                DebugUtils.safeThrow("NotifyInAppEventsHandler", e, "Wrong message %s", e);
            }
            // LANDED is returned even when the reset reports bad content.
            return NotifyStage.LANDED;
        }

        // If any of the three conditions is unmet, the state keeps waiting.
        return NotifyStage.WAITING_FOR_CONTENT_AND_EVENT;
    }
}
