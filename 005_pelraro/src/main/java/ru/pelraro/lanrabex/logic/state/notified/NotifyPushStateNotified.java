/*
 * Manages a push notification once it has been posted to the notification bar. On entry it decides
 * whether to show the toast again, and after that it reacts to button, dismiss, open and blocked
 * messages from the bus. handleStateChange picks a path from the previous state, and most paths
 * end in restoreNotification. That method checks the content, the required foreground or
 * background app state and how long the app has been in it before posting a ContentNotification. A
 * null result from that method means the toast was shown, and it is mapped to NOTIFIED. State is
 * shared through logicData and a NotifiedStateHelper that holds a reference back to this state.
 */
package ru.pelraro.lanrabex.logic.state.notified;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Map;

import ru.pelraro.lanrabex.api.AppSession;
import ru.pelraro.lanrabex.api.AppStateTracker;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.ApplicationState;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.IllegalContentException;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.MessageType;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.Notification;
import ru.pelraro.lanrabex.logic.helpers.NotifiedStateHelper;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.state.impl.NotifyCommonState;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.logic.storage.push.NotifyPushLogicData;
import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import ru.pelraro.lanrabex.storage.ShowConditionResult;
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

public class NotifyPushStateNotified extends NotifyCommonState {
    /**
     * The same object as the inherited logicData, cast to the push subtype so the notifiedOnce and
     * ignoreContentDownload flags can be read and written.
     */
    private final NotifyPushLogicData pushLogicData;
    private final AppStateTracker appStateTracker;
    private final Context context;
    final NotifyDownloadManager downloadManager;
    final Lazy<EventManager> eventManager;
    private final Lazy<NotificationBarManager> notificationBarManager;
    /**
     * Holds logicData, apiSettings, eventManager, notificationBarManager and this state. The ttl
     * helpers below read all their collaborators through it rather than through this class's own
     * fields.
     */
    final NotifiedStateHelper stateHelper;

    /**
     * Public entry point that fixes the state to NOTIFIED. The package-private overload below lets
     * subclasses run the same logic under another enum value.
     */
    public NotifyPushStateNotified(NotifyLogicData logicData, Lazy<MessageBus> messageBus, Lazy<NotifyApiSettings> apiSettings, Lazy<EventManager> eventManager, Lazy<NotificationBarManager> notificationBarManager, AppStateTracker appStateTracker, Context context, NotifyDownloadManager downloadManager, ActionExecutor actionExecutor, NotifyRequestFactory requestFactory, Lazy<NetworkManager> networkManager) {
        this(NotifyLogicStateEnum.NOTIFIED, logicData, messageBus, apiSettings, eventManager, notificationBarManager, appStateTracker, context, downloadManager, actionExecutor, requestFactory, networkManager);
    }

    NotifyPushStateNotified(NotifyLogicStateEnum stateEnum, NotifyLogicData logicData, Lazy<MessageBus> messageBus, Lazy<NotifyApiSettings> apiSettings, Lazy<EventManager> eventManager, Lazy<NotificationBarManager> notificationBarManager, AppStateTracker appStateTracker, Context context, NotifyDownloadManager downloadManager, ActionExecutor actionExecutor, NotifyRequestFactory requestFactory, Lazy<NetworkManager> networkManager) {
        super(stateEnum, logicData, messageBus, eventManager, actionExecutor, requestFactory, context, apiSettings, networkManager);
        this.appStateTracker = appStateTracker;
        this.context = context;
        this.downloadManager = downloadManager;
        this.notificationBarManager = notificationBarManager;
        this.eventManager = eventManager;
        // The cast fails with ClassCastException unless logicData is a NotifyPushLogicData, so
        // this state works only with push logic data.
        this.pushLogicData = (NotifyPushLogicData) logicData;
        // The helper is built last and gets this before the constructor returns.
        // cancelIfTtlExpired later calls getEventProps and getSyncPriority through its state
        // field.
        this.stateHelper = new NotifiedStateHelper(logicData, apiSettings, eventManager, notificationBarManager, this);
    }

    @Override
    @NonNull
    public NotifyLogicStateEnum handleStateChange(@Nullable NotifyLogicStateEnum prevState) throws IllegalContentException {
        NotifyLogicStateEnum nextState;
        // The ttl check comes before any path. An expired notification is cancelled and completed,
        // unless the helper allows showing expired ones; in that case the checks go on.
        if (cancelIfTtlExpired()) {
            return NotifyLogicStateEnum.COMPLETED;
        }
        // With no previous state the toast is restored through restoreToast, whose event is tagged
        // "Toast".
        if (prevState == null) {
            nextState = restoreToast();
        } else if (prevState == NotifyLogicStateEnum.LANDED) {
            // After a landing the toast is restored only while the notify_keep_toast feature is
            // on. Here the restore event is tagged "Activity" instead of "Toast".
            if (!((NotifyApiSettings) this.apiSettings.get()).isFeatureEnabled("notify_keep_toast")) {
                FileLog.d("NotifyPushStateNotified", "Toast restore is disabled (drop notification)");
                nextState = NotifyLogicStateEnum.COMPLETED;
            } else {
                FileLog.v("NotifyPushStateNotified", "Try restore toast notification (toast: %s)", Boolean.TRUE);
                ((EventManager) this.eventManager.get()).collectEvent("NotifyMessageRestoreStarted", "Activity", getEventProps(), getMetadataString(this.logicData.getMessage()), getSyncPriority());
                nextState = restoreNotification();
            }
        } else if (prevState != NotifyLogicStateEnum.WAITING_FOR_CONTENT && prevState != NotifyLogicStateEnum.PRE_SHOW) {
            DebugUtils.safeThrow("NotifyPushStateNotified", new RuntimeException(), "Incorrect prev state %s", prevState);
            return NotifyLogicStateEnum.COMPLETED;
        } else {
            nextState = restoreNotification();
        }
        return nextState != null ? nextState : NotifyLogicStateEnum.NOTIFIED;
    }

    @Override
    @Nullable
    public NotifyLogicStateEnum handleBusMessage(@NonNull BusMessageType busMessageType, @NonNull Message message) throws IllegalContentException {
        // IllegalContentException thrown by the handlers is rethrown as the unchecked
        // IllegalArgumentException, so callers of this method never receive the checked exception.
        try {
            switch (busMessageType) {
                case NOTIFY_MANAGER_BUTTON_ACTION:
                    // Button, dismiss and open each cancel the bar entry by key first, so the
                    // notification is gone from the bar whatever the handler then returns.
                    Bundle arg = MessageBusUtils.getArg(message, Bundle.class);
                    ((NotificationBarManager) this.notificationBarManager.get()).cancel(this.logicData.getKey());
                    return handleNotifiedButtonClick(arg);
                case NOTIFY_MANAGER_DISMISS_ACTION:
                    ((NotificationBarManager) this.notificationBarManager.get()).cancel(this.logicData.getKey());
                    return handleNotifiedDismiss();
                case NOTIFY_MANAGER_OPEN_ACTION:
                    ((NotificationBarManager) this.notificationBarManager.get()).cancel(this.logicData.getKey());
                    // Opening checks the ttl again. An expired, non-showable message completes
                    // without opening its landing.
                    if (cancelIfTtlExpired()) {
                        return NotifyLogicStateEnum.COMPLETED;
                    }
                    return handleNotifiedOpen();
                case NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER:
                    ((EventManager) this.eventManager.get()).collectEvent("NotifyMessageErrorType", "BlockedByUser", getEventProps(), getMetadataString(this.logicData.getMessage()), getSyncPriority());
                    return NotifyLogicStateEnum.COMPLETED;
                // Bus messages of any other type leave the state unchanged.
                default:
                    return NotifyLogicStateEnum.NOTIFIED;
            }
        } catch (IllegalContentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private NotifyLogicStateEnum handleNotifiedButtonClick(Bundle arg) throws IllegalContentException {
        Notification notification = getNotification(this.logicData.getMessage());
        Notification.Toast toast = (Notification.Toast) NotifyGcmMessage.requireValue(notification.toast, "Toast");
        // A missing button_index reads as -1. That value fails the range check and returns the
        // current state without running any actions.
        int index = arg.getInt("button_index", -1);
        Notification.Button[] buttons = toast.buttons == null ? NotifyGcmMessage.emptyButtons() : toast.buttons;
        NotifyLogicData data = this.logicData;
        // With two buttons, index 1 is handled, while index 2 or -1 falls through to the current
        // state.
        if (index >= 0 && index < buttons.length) {
            Notification.Button button = buttons[index];
            Map landings = (Map) NotifyGcmMessage.requireValue(notification.landing, "LandingMap");
            // The landing is resolved from the landing map before button.landing is validated.
            // Both steps can throw IllegalContentException, which handleBusMessage rethrows
            // unchecked.
            Notification.Landing landing = Notification.resolveLanding(button.landing, landings);
            NotifyGcmMessage.validateValue(button.landing, "Landing");
            NotifyLogicStateEnum nextState = openLanding(landing);
            // A null state is stored as INITIAL before the comparison. This both persists a
            // concrete state and keeps the check from comparing against null.
            if (data.state == null) {
                data.state = NotifyLogicStateEnum.INITIAL;
            }
            // button actions run only when the landing moves the state on
            if (nextState != data.state) {
                executeActions(button.actions == null ? NotifyGcmMessage.emptyActions() : button.actions);
            }
            return nextState;
        }
        // An out-of-range button leaves the logic in its current state, normalised from null to
        // INITIAL as above.
        if (data.state == null) {
            data.state = NotifyLogicStateEnum.INITIAL;
        }
        return data.state;
    }

    private NotifyLogicStateEnum handleNotifiedDismiss() throws IllegalContentException {
        ((EventManager) this.eventManager.get()).collectEvent("NotifyMessageDismissed", "Toast", getEventProps(), getMetadataString(this.logicData.getMessage()), getSyncPriority());
        Notification notification = getNotification(this.logicData.getMessage());
        Notification.Toast toast = (Notification.Toast) NotifyGcmMessage.requireValue(notification.toast, "Toast");
        // Dismiss actions always run, null being treated as an empty list, and the message then
        // completes.
        executeActions(toast.dismiss_actions == null ? NotifyGcmMessage.emptyActions() : toast.dismiss_actions);
        return NotifyLogicStateEnum.COMPLETED;
    }

    private NotifyLogicStateEnum handleNotifiedOpen() throws IllegalContentException {
        Notification notification = getNotification(this.logicData.getMessage());
        Notification.Toast toast = (Notification.Toast) NotifyGcmMessage.requireValue(notification.toast, "Toast");
        Map landings = (Map) NotifyGcmMessage.requireValue(notification.landing, "LandingMap");
        Notification.Landing landing = Notification.resolveLanding(toast.landing, landings);
        NotifyGcmMessage.validateValue(toast.landing, "Landing");
        NotifyLogicStateEnum nextState = openLanding(landing);
        NotifyLogicData data = this.logicData;
        // As with buttons, a null state becomes INITIAL so that the open actions run only when
        // openLanding returns a different state.
        if (data.state == null) {
            data.state = NotifyLogicStateEnum.INITIAL;
        }
        // open actions run only when the landing moves the state on
        if (nextState != data.state) {
            executeActions(toast.open_actions == null ? NotifyGcmMessage.emptyActions() : toast.open_actions);
        }
        return nextState;
    }

    @Nullable
    protected final NotifyLogicStateEnum restoreToast() throws IllegalContentException {
        if (!((NotifyApiSettings) this.apiSettings.get()).isFeatureEnabled("notify_keep_toast")) {
            FileLog.d("NotifyPushStateNotified", "Toast restore is disabled (drop notification)");
            return NotifyLogicStateEnum.COMPLETED;
        }
        FileLog.v("NotifyPushStateNotified", "Try restore toast notification (toast: %s)", Boolean.FALSE);
        ((EventManager) this.eventManager.get()).collectEvent("NotifyMessageRestoreStarted", "Toast", getEventProps(), getMetadataString(this.logicData.getMessage()), getSyncPriority());
        return restoreNotification();
    }

    @Nullable
    final NotifyLogicStateEnum restoreNotification() {
        try {
            if (isContentDownloadNeeded()) {
                AppSession stateTracker = this.appStateTracker.getStateTracker();
                NotifyGcmMessage message = this.logicData.getMessage();
                Notification notification = getNotification(message);
                // A missing required state throws here. The catch below turns that into a
                // ToastBuildError event and COMPLETED.
                if (notification.required_application_state == null) {
                    throw new IllegalContentException("required_application_state (AppStateCondition) cannot be null!");
                }
                ApplicationState applicationState = notification.required_application_state;
                Object[] stateArgs = new Object[2];
                stateArgs[0] = Boolean.valueOf(stateTracker.foreground);
                stateArgs[1] = applicationState;
                FileLog.v("NotifyPushStateNotified", "App state is foreground: %s, required state: %s", stateArgs);
                // null stands for "state matches, time not yet checked". ANY goes straight to OK
                // and skips the minimum-time check, and an unlisted enum value becomes UNKNOWN,
                // which rejects.
                ShowConditionResult showConditionResult = null;
                switch (applicationState) {
                    case BACKGROUND:
                        if (stateTracker.foreground) {
                            showConditionResult = ShowConditionResult.REQUIRED_BACKGROUND;
                        }
                        break;
                    case FOREGROUND:
                        if (!stateTracker.foreground) {
                            showConditionResult = ShowConditionResult.REQUIRED_FOREGROUND;
                        }
                        break;
                    case ANY:
                        showConditionResult = ShowConditionResult.OK;
                        break;
                    default:
                        showConditionResult = ShowConditionResult.UNKNOWN;
                        break;
                }
                // the app is in the required state; it also has to have stayed there long enough
                if (showConditionResult == null) {
                    Long minStateTime = notification.min_application_state_time;
                    Object[] timeArgs = new Object[2];
                    timeArgs[0] = Long.valueOf(getStateTimeMillis(stateTracker));
                    timeArgs[1] = minStateTime;
                    FileLog.v("NotifyPushStateNotified", "App state time: %d, required state time: %d", timeArgs);
                    // With a minimum of 5000 ms and 3000 ms spent in the state, 3000 <= 5000
                    // rejects; exactly 5000 rejects too. A null minimum skips the check.
                    if (minStateTime != null && getStateTimeMillis(stateTracker) <= minStateTime.longValue()) {
                        // Only BACKGROUND and FOREGROUND reach this line, because ANY and unknown
                        // values were given a result in the switch, so the two-way choice covers
                        // every case.
                        showConditionResult = applicationState == ApplicationState.BACKGROUND ? ShowConditionResult.BACKGROUND_TIME_INVALID : ShowConditionResult.FOREGROUND_TIME_INVALID;
                    } else {
                        showConditionResult = ShowConditionResult.OK;
                    }
                }
                // The name of the rejection result becomes the second argument of the
                // NotifyMessageRejected event.
                if (showConditionResult != ShowConditionResult.OK) {
                    ((EventManager) this.eventManager.get()).collectEvent("NotifyMessageRejected", showConditionResult.toString(), getEventProps(), getMetadataString(this.logicData.getMessage()), getSyncPriority());
                    return NotifyLogicStateEnum.COMPLETED;
                }
                ((NotificationBarManager) this.notificationBarManager.get()).show(new ContentNotification(this.context, this.downloadManager, this.logicData.getMessage(), isTtlExpired() && this.stateHelper.isShowExpired() || this.pushLogicData.notifiedOnce));
                // Set only after show returns, so a throwing show leaves the flag unchanged. Every
                // later restore passes true.
                this.pushLogicData.notifiedOnce = true;
                return null;
            }
            FileLog.d("NotifyPushStateNotified", "No content found to restore notification %s", this.logicData.getKey());
            // With content missing, the message is dropped with ContentCacheError unless
            // notify_restore_content is on. With that feature on, INITIAL sends it back to fetch
            // content.
            if (!((NotifyApiSettings) this.apiSettings.get()).isFeatureEnabled("notify_restore_content")) {
                ((EventManager) this.eventManager.get()).collectEvent("NotifyMessageErrorType", "ContentCacheError", getEventProps(), getMetadataString(this.logicData.getMessage()), getSyncPriority());
                return NotifyLogicStateEnum.COMPLETED;
            }
            ((EventManager) this.eventManager.get()).collectEvent("NotifyMessageRestoreStarted", "Content", getEventProps(), getMetadataString(this.logicData.getMessage()), getSyncPriority());
            return NotifyLogicStateEnum.INITIAL;
        } catch (Throwable e) {
            FileLog.e("NotifyPushStateNotified", e, "Error while build toast %s", this.logicData.getKey());
            ((EventManager) this.eventManager.get()).collectEvent("NotifyMessageErrorType", "ToastBuildError", getEventProps(), getMetadataString(this.logicData.getMessage()), getSyncPriority());
            return NotifyLogicStateEnum.COMPLETED;
        }
    }

    // true when the content is already available or its download is ignored
    boolean isContentDownloadNeeded() throws IllegalContentException {
        // downloadBatch is called with the URLs from collectLandingUrls on every check, even when
        // ignoreContentDownload is set, because it is evaluated first.
        return this.downloadManager.downloadBatch(collectLandingUrls()) == null || this.pushLogicData.ignoreContentDownload;
    }

    private boolean isTtlExpired() {
        NotifyGcmMessage message = this.stateHelper.logicData.getMessage();
        // A null ttl never expires. Otherwise the message counts as expired when validateServerTTL
        // rejects its issue_time and ttl.
        return message.ttl != null && !((NotifyApiSettings) this.stateHelper.apiSettings.get()).validateServerTTL(message.issue_time, message.ttl.longValue());
    }

    // Reports an expired ttl once; returns true when the expired notification has been cancelled
    private boolean cancelIfTtlExpired() {
        NotifiedStateHelper helper = this.stateHelper;
        if (!isTtlExpired()) {
            return false;
        }
        FileLog.d("NotifyPushStateBase", "Notification has been expired by ttl when show notification");
        // ttlExpiredSend makes NotifyMessageExpiredTtl reported at most once per logicData,
        // however often this method runs.
        if (!helper.logicData.ttlExpiredSend) {
            EventManager manager = (EventManager) helper.eventManager.get();
            NotifyLogicData data = helper.logicData;
            if (data.state == null) {
                data.state = NotifyLogicStateEnum.INITIAL;
            }
            manager.collectEvent("NotifyMessageExpiredTtl", data.state, helper.state.getEventProps(), getMetadataString(helper.logicData.getMessage()), helper.state.getSyncPriority());
            helper.logicData.ttlExpiredSend = true;
        }
        // When expired messages may still be shown, the notification is neither cancelled nor
        // completed, and callers go on as if it had not expired.
        if (helper.isShowExpired()) {
            return false;
        }
        ((NotificationBarManager) helper.notificationBarManager.get()).cancel(helper.logicData.getKey());
        return true;
    }

    private static Notification getNotification(NotifyGcmMessage message) throws IllegalContentException {
        // Only NOTIFICATION messages carry a toast. Every other type throws, and so does a message
        // with a null notification.
        if (message.type != MessageType.NOTIFICATION) {
            throw new IllegalContentException("No notification for type " + message.type);
        }
        if (message.notification == null) {
            FileLog.e("NotifyGcmMessage", "Notification must be set");
            throw new IllegalContentException("Alias must be set");
        }
        return message.notification;
    }

    private static String getMetadataString(NotifyGcmMessage message) {
        // The metadata text is computed once and cached on the message itself. It stays null when
        // both fields are null.
        if (message.metadataString == null && message.metadata != null) {
            message.metadataString = message.metadata.toString();
        }
        return message.metadataString;
    }

    private static long getStateTimeMillis(AppSession stateTracker) {
        // stateTimestamp is compared with System.nanoTime, so it must come from the same clock. A
        // negative difference throws.
        long diff = System.nanoTime() - stateTracker.stateTimestamp;
        if (diff < 0L) {
            throw new IllegalArgumentException("Diff can't be less than zero");
        }
        // Integer division turns nanoseconds into whole milliseconds, so 2,500,000,000 ns gives
        // 2500 ms and the remainder is dropped.
        return diff / 1000000L;
    }
}
