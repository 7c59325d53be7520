/*
 * Shows a push message's content notification on the notification bar and then reacts when the
 * user opens it, presses a button, dismisses it or blocks notifications. init picks the path from
 * the previous state. With no previous state, or coming back from LANDED, it goes through
 * restoreToast, which the notify_keep_toast feature can turn off. Arrival from WAITING_FOR_CONTENT
 * or PRE_SHOW shows the notification directly. showContentNotification shows it only when cached
 * content is ready and the app's foreground or background state, and how long it has been in that
 * state, match the message; otherwise it completes the message or returns INITIAL so the content
 * is downloaded again. A null result from the show path means the notification is on the bar and
 * the state stays NOTIFIED; pushLogicData carries the notifiedOnce and ignoreContentDownload
 * flags, and stateGuard handles TTL expiry.
 */
package app.notify.push2;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Map;

import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import app.notify.AppSession;
import app.notify.landing.LandingState;
import app.notify.push.NotifyPushStateBase;
import ru.pelraro.lanrabex.api.AppStateTracker;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.logic.storage.push.NotifyPushLogicData;
import ru.pelraro.lanrabex.storage.DisplayAvailability;
import ru.pelraro.lanrabex.storage.download.NotifyDownloadManager;
import ru.pelraro.lanrabex.ui.notifications.ContentNotification;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.ui.notifications.NotificationBarManager;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

/**
 * Uses handleLanding and handleActions from LandingState on the open, button and dismiss paths.
 */
public class PushNotifiedState extends LandingState {

    /**
     * Resolved through get() at each use, so the bar manager is only created once it is first
     * needed.
     */
    @NonNull
    public final Lazy<NotificationBarManager> notificationBarManager;
    @NonNull
    public final AppStateTracker appStateTracker;
    @NonNull
    public final NotifyDownloadManager downloadManager;
    /**
     * Guard built around this state, with the same data and lazies; init and the open path use it
     * to end messages whose TTL has expired.
     */
    @NonNull
    public final NotifyPushStateBase stateGuard;
    /**
     * The same object as data, seen as push data; its notifiedOnce and ignoreContentDownload flags
     * are read and written here and in WaitingForContentState.
     */
    @NonNull
    public final NotifyPushLogicData pushLogicData;

    public PushNotifiedState(@NonNull NotifyLogicStateEnum stateEnum,
                             @NonNull NotifyLogicData data,
                             @NonNull Lazy<MessageBus> messageBus,
                             @NonNull Lazy<NotifyApiSettings> apiSettings,
                             @NonNull Lazy<EventManager> eventManager,
                             @NonNull Lazy<NotificationBarManager> notificationBarManager,
                             @NonNull AppStateTracker appStateTracker,
                             @NonNull Context context,
                             @NonNull NotifyDownloadManager downloadManager,
                             @NonNull ActionExecutor actionExecutor,
                             @NonNull NotifyRequestFactory actionFactory, @NonNull Lazy<NetworkManager> networkManager) {
        super(stateEnum, data, messageBus, eventManager,
                actionExecutor, actionFactory, context, apiSettings, networkManager);
        this.appStateTracker = appStateTracker;
        this.downloadManager = downloadManager;
        this.notificationBarManager = notificationBarManager;

        // The caller must pass NotifyPushLogicData; any other NotifyLogicData fails here with
        // ClassCastException.
        this.pushLogicData = (NotifyPushLogicData) data;
        this.stateGuard = new NotifyPushStateBase(data, apiSettings, eventManager,
                notificationBarManager, this);
    }

    @NonNull
    @Override
    public NotifyLogicStateEnum init(@Nullable NotifyLogicStateEnum prevState) throws NotifyGcmMessage.IllegalContentException {
        // An expired TTL ends the message before anything is shown, whatever the previous state.
        if (stateGuard.handleTtlExpired()) {
            return NotifyLogicStateEnum.COMPLETED;
        }

        NotifyLogicStateEnum nextState = null;

        // With no previous state, and when coming back from LANDED, the notification goes through
        // restoreToast, which can drop it; the boolean only picks the event label, Toast or
        // Activity.
        if (prevState == null) {
            nextState = restoreToast(false);
        } else if (prevState == NotifyLogicStateEnum.LANDED) {
            nextState = restoreToast(true);
        } else if (prevState == NotifyLogicStateEnum.WAITING_FOR_CONTENT
                || prevState == NotifyLogicStateEnum.PRE_SHOW) {

            // Arriving after content download or PRE_SHOW shows the notification without the
            // notify_keep_toast check.
            nextState = showToast();
        } else {
            // Any other previous state is unexpected: it is reported through safeThrow and the
            // message is completed.
            DebugUtils.safeThrow("NotifyPushStateNotified",
                    new RuntimeException(),
                    "Incorrect prev state %s", prevState);
            return NotifyLogicStateEnum.COMPLETED;
        }

        // The show path returns null once the notification is on the bar, and the state then stays
        // NOTIFIED.
        if (nextState != null) {
            return nextState;
        } else {
            return NotifyLogicStateEnum.NOTIFIED;
        }
    }

    @Nullable
    @Override
    public NotifyLogicStateEnum handleMessage(@NonNull BusMessageType type, @NonNull Message message) throws NotifyGcmMessage.IllegalContentException {
        try {
            switch (type) {
                case NOTIFY_MANAGER_OPEN_ACTION: {
                    // Each user action first cancels the bar notification keyed by data.getKey(),
                    // so it is removed even when the TTL check or landing handling then ends the
                    // message.
                    notificationBarManager.get().cancel(data.getKey());
                    // The TTL is checked again when the notification is opened, so an expired
                    // message is completed instead of opening its landing; button presses skip
                    // this check.
                    if (stateGuard.handleTtlExpired()) {
                        return NotifyLogicStateEnum.COMPLETED;
                    }
                    return handleToastOpen();
                }

                case NOTIFY_MANAGER_BUTTON_ACTION: {
                    final Bundle arguments = MessageBusUtils.getArg(message, Bundle.class);
                    // cancel notification after receive one.
                    notificationBarManager.get().cancel(data.getKey());
                    return handleButtonAction(arguments);
                }

                case NOTIFY_MANAGER_DISMISS_ACTION: {
                    notificationBarManager.get().cancel(data.getKey());
                    // Dismiss runs the toast's dismiss actions and then always completes the
                    // message.
                    handleDismiss();
                    return NotifyLogicStateEnum.COMPLETED;
                }

                case NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER: {
                    // Blocking only records an error event; the message completes without running
                    // any actions.
                    eventManager.get()
                            .collectEvent("NotifyMessageErrorType", "BlockedByUser",
                                    getEventProperties(), data.getMessage().getMetadataString(), getEventFlags());


                    return NotifyLogicStateEnum.COMPLETED;
                }
            }
        } catch (NotifyGcmMessage.IllegalContentException ice) {
            throw new IllegalArgumentException(ice);
        }
        // Message types not listed leave the state at NOTIFIED.
        return NotifyLogicStateEnum.NOTIFIED;
    }

    @Nullable
    public NotifyLogicStateEnum restoreToast(boolean fromActivity) throws NotifyGcmMessage.IllegalContentException {
        // With notify_keep_toast off, a restore drops the message instead of showing it again.
        if (!apiSettings.get().isFeatureEnabled("notify_keep_toast")) {
            FileLog.d("NotifyPushStateNotified", "Toast restore is disabled (drop notification)");
            return NotifyLogicStateEnum.COMPLETED;
        }

        FileLog.v("NotifyPushStateNotified", "Try restore toast notification (toast: %s)", fromActivity);
        eventManager.get()
                .collectEvent("NotifyMessageRestoreStarted",
                        fromActivity ? "Activity" : "Toast",
                        getEventProperties(), data.getMessage().getMetadataString(), getEventFlags());

        return showToast();
    }

    @Nullable
    public NotifyLogicStateEnum showToast() {
        // Any failure while building or showing, including the IllegalContentException for a
        // missing required_application_state, becomes a ToastBuildError event and COMPLETED
        // instead of an exception.
        try {
            return showContentNotification();
        } catch (Throwable throwable) {
            FileLog.e("NotifyPushStateNotified", throwable, "Error while build toast %s", data.getKey());
            eventManager.get()
                    .collectEvent("NotifyMessageErrorType", "ToastBuildError",
                            getEventProperties(), data.getMessage().getMetadataString(), getEventFlags());
            return NotifyLogicStateEnum.COMPLETED;
        }
    }

    public boolean isContentReady() throws NotifyGcmMessage.IllegalContentException {
        // downloadBatch returns null when nothing needs downloading and a batch id when a download
        // is pending; it is called even when ignoreContentDownload is set, and that flag alone
        // makes the content count as ready.
        String batchId = downloadManager.downloadBatch(getImageUrls());
        return batchId == null || pushLogicData.ignoreContentDownload;
    }

    @NonNull
    public final NotifyLogicStateEnum handleToastOpen() throws NotifyGcmMessage.IllegalContentException {
        final NotifyGcmMessage.Notification notification
                = data.getMessage().getNotification();
        final NotifyGcmMessage.Notification.Toast toast
                = notification.getToast();

        final Map<String, NotifyGcmMessage.Notification.Landing> landingMap
                = notification.getLanding();
        final NotifyGcmMessage.Notification.Landing landing
                = NotifyGcmMessage.Notification.findLanding(toast.landing, landingMap);

        // The landing is looked up before require checks that toast.landing is present, and the
        // check runs before handleLanding uses the result.
        NotifyGcmMessage.require(toast.landing, "Landing");
        NotifyLogicStateEnum result = handleLanding(landing);
        // Actions run only when the landing moves the message away from data.getState(). A landing
        // that keeps the current state runs no open actions.
        if (result != data.getState()) {
            NotifyGcmMessage.Notification.Action[] actions
                    = toast.open_actions != null ? toast.open_actions : NotifyGcmMessage.EMPTY_ACTIONS;
            handleActions(actions);
        }
        return result;
    }

    @NonNull
    public final NotifyLogicStateEnum handleButtonAction(@NonNull Bundle arguments) throws NotifyGcmMessage.IllegalContentException {
        // parse toast data.
        final NotifyGcmMessage.Notification notification
                = data.getMessage().getNotification();

        final NotifyGcmMessage.Notification.Toast toast
                = notification.getToast();

        // resolve pressed button.
        int pressedButton = arguments.getInt("button_index", -1);
        // button_index is -1 when the bundle lacks it, and the bounds check rejects that as well
        // as stale indices; with two buttons, indices 0 and 1 resolve while 2 or -1 fall through.
        if (pressedButton >= 0 && pressedButton < toast.getButtons().length) {
            NotifyGcmMessage.Notification.Button button = toast.getButtons()[pressedButton];

            final Map<String, NotifyGcmMessage.Notification.Landing> landingMap
                    = notification.getLanding();
            final NotifyGcmMessage.Notification.Landing landing
                    = NotifyGcmMessage.Notification.findLanding(button.landing, landingMap);

            NotifyGcmMessage.require(button.landing, "Landing");
            NotifyLogicStateEnum result = handleLanding(landing);
            if (result != data.getState()) {

                NotifyGcmMessage.Notification.Action[] actions
                        = button.actions != null ? button.actions : NotifyGcmMessage.EMPTY_ACTIONS;
                handleActions(actions);
            }
            return result;

        }
        // An invalid index leaves the state unchanged, although handleMessage has already
        // cancelled the bar notification.
        return data.getState();
    }

    public final void handleDismiss() throws NotifyGcmMessage.IllegalContentException {
        // Dismiss actions always run here, unlike open and button actions, which run only when the
        // landing changes the state.
        eventManager.get()
                .collectEvent("NotifyMessageDismissed", "Toast",
                        getEventProperties(), data.getMessage().getMetadataString(), getEventFlags());

        final NotifyGcmMessage.Notification.Toast toast
                = data.getMessage().getNotification().getToast();

        NotifyGcmMessage.Notification.Action[] actions
                = toast.dismiss_actions != null ? toast.dismiss_actions : NotifyGcmMessage.EMPTY_ACTIONS;
        handleActions(actions);
    }

    @Nullable
    public final NotifyLogicStateEnum showContentNotification() throws NotifyGcmMessage.IllegalContentException {
        // check content exist and create content notification.
        if (isContentReady()) {

            AppSession appSession = appStateTracker.getAppState();

            // check application state condition.
            final NotifyGcmMessage.Notification messageNotification
                    = data.getMessage().getNotification();
            final NotifyGcmMessage.ApplicationState requiredAppState
                    = messageNotification.required_application_state;
            // A message without required_application_state is malformed; the exception reaches
            // showToast, which reports ToastBuildError.
            if (requiredAppState == null) {
                throw new NotifyGcmMessage.IllegalContentException("required_application_state " +
                        "(AppStateCondition) cannot be null!");
            }

            FileLog.v("NotifyPushStateNotified",
                    "App state is foreground: %s, required state: %s",
                    appSession.foreground, requiredAppState);

            // check display availability.
            DisplayAvailability availability = DisplayAvailability.OK;
            // Only OK lets the notification show: ANY always passes, FOREGROUND and BACKGROUND
            // need the app in that state, and any other value gives UNKNOWN.
            switch (requiredAppState) {
                case ANY:
                    break;

                case FOREGROUND:
                    if (!appSession.foreground) {
                        availability = DisplayAvailability.REQUIRED_FOREGROUND;
                    }
                    break;

                case BACKGROUND:
                    if (appSession.foreground) {
                        availability = DisplayAvailability.REQUIRED_BACKGROUND;
                    }
                    break;

                default:
                    availability = DisplayAvailability.UNKNOWN;
            }

            // check display delay condition, which does not apply to any application state.
            if (availability == DisplayAvailability.OK && requiredAppState != NotifyGcmMessage.ApplicationState.ANY) {
                Long requiredDuration = messageNotification.min_application_state_time;

                FileLog.v("NotifyPushStateNotified",
                        "App state time: %d, required state time: %d",
                        appSession.getDuration(), requiredDuration);

                // The app must have been in the required state strictly longer than
                // min_application_state_time, and an equal time counts as too short. For example,
                // FOREGROUND with a minimum of 5000 and a session duration of 3000 or 5000 gives
                // FOREGROUND_TIME_INVALID. A null minimum skips the check.
                if (requiredDuration != null && appSession.getDuration() <= requiredDuration) {
                    availability = (requiredAppState == NotifyGcmMessage.ApplicationState.BACKGROUND)
                            ? DisplayAvailability.BACKGROUND_TIME_INVALID
                            : DisplayAvailability.FOREGROUND_TIME_INVALID;
                }
            }

            // A rejection is final: the reason is recorded as NotifyMessageRejected and the
            // message completes, with no retry from this state.
            if (availability != DisplayAvailability.OK) {
                eventManager.get()
                        .collectEvent("NotifyMessageRejected", availability.toString(),
                                getEventProperties(), data.getMessage().getMetadataString(), getEventFlags());
                return NotifyLogicStateEnum.COMPLETED;
            }

            // display notification.
            final boolean showTimeoutExpired = stateGuard.isTtlExpired()
                    && stateGuard.isShowExpiredEnabled();
            final ContentNotification contentNotification = new ContentNotification(context,
                    downloadManager, data.getMessage(), showTimeoutExpired || pushLogicData.notifiedOnce);

            notificationBarManager.get().show(contentNotification);

            // Set only after show returns, so any later show of this message passes true as the
            // last ContentNotification argument.
            pushLogicData.notifiedOnce = true;
            // A null result tells init that the notification is up, and init turns it into
            // NOTIFIED.
            return null;
        } else {
            FileLog.d("NotifyPushStateNotified", "No content found to restore notification %s", data.getKey());

            // Without cached content, turning notify_restore_content off drops the message as
            // ContentCacheError; otherwise it returns to INITIAL so the content is downloaded
            // again.
            if (!apiSettings.get().isFeatureEnabled("notify_restore_content")) {
                eventManager.get()
                        .collectEvent("NotifyMessageErrorType", "ContentCacheError",
                                getEventProperties(), data.getMessage().getMetadataString(), getEventFlags());
                return NotifyLogicStateEnum.COMPLETED;
            }
            eventManager.get()
                    .collectEvent("NotifyMessageRestoreStarted", "Content",
                            getEventProperties(), data.getMessage().getMetadataString(), getEventFlags());
            // no content cached found to show toast, re-try content download
            return NotifyLogicStateEnum.INITIAL;
        }
    }
}
