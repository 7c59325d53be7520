/*
 * Shared base for notification scenario states that turns a message's landing and action
 * descriptions into activity launches, callback requests and analytics events. Subclasses call
 * handleLanding to choose the next state and processActions for non-visual actions. Each landing
 * helper records an opened or an error event through the lazily obtained event manager, tagged
 * with the id from resolvePayloadId and the inherited event props and sync priority. The link and
 * main-activity helpers catch every Throwable and return COMPLETED, so a failed launch ends the
 * scenario rather than propagating.
 */
package ru.pelraro.lanrabex.logic.state.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.requests.RequestFactory;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.MessageBus;

/**
 * Общий сценарий для всех СОСТОЯНИЙ
 */
public abstract class NotifyCommonState extends NotifyLogicState {

    /**
     * Resolved through get() at each event, so the manager is created only when the first event is
     * recorded.
     */
    private final Lazy<EventManager> eventManagerProvider;
    private final ActionExecutor actionExecutor;
    private final RequestFactory requestFactory;
    /**
     * Used both to start activities and to query the package manager for this app's own package
     * name.
     */
    private final Context context;

    public NotifyCommonState(@NonNull NotifyLogicStateEnum stateType,
                             @NonNull NotifyLogicData logicData,
                             @NonNull Lazy<MessageBus> messageBusProvider,
                             @NonNull Lazy<EventManager> eventManagerProvider,
                             @NonNull ActionExecutor actionExecutor,
                             @NonNull RequestFactory requestFactory,
                             @NonNull Context context,
                             @NonNull Lazy<NotifyApiSettings> settingsProvider,
                             @NonNull Lazy<NetworkManager> networkManagerProvider) {
        super(stateType, logicData, messageBusProvider, settingsProvider, networkManagerProvider);
        this.eventManagerProvider = eventManagerProvider;
        this.actionExecutor = actionExecutor;
        this.requestFactory = requestFactory;
        this.context = context;
    }

    /**
     * Идентификатор сообщения; при отсутствии берётся из его метаданных
     */
    private String resolvePayloadId() {
        // The message lives in the shared logicData, so any write below is seen by every later
        // reader of that message.
        NotifyGcmMessage message = logicData.getMessage();
        // An explicit payloadId wins, and metadata is only a fallback. If both are null, null is
        // returned and events carry no id.
        if (message.payloadId == null && message.metadata != null) {
            // The metadata string is stored back into the message, so later calls return the
            // cached value without calling toString again.
            message.payloadId = message.metadata.toString();
        }
        return message.payloadId;
    }

    /**
     * Обработка лендинга (перехода)
     * @param landing описание лендинга
     * @return код нового состояния машины сценариев
     */
    protected final NotifyLogicStateEnum handleLanding(@NonNull NotifyGcmMessage.Notification.Landing landing)
            throws NotifyGcmMessage.IllegalContentException {
        // A null type is rejected here because the switch below would throw a NullPointerException
        // on a null enum.
        if (landing.type == null) {
            throw new NotifyGcmMessage.IllegalContentException("Type cannot be null!");
        }
        switch (landing.type) {
            case ACTIVITY:
                // ACTIVITY and WEBVIEW start nothing in this class and only hand off to the LANDED
                // state.
                return NotifyLogicStateEnum.LANDED;
            case WEBVIEW:
                return NotifyLogicStateEnum.LANDED;
            case DEEPLINK:
                return openDeepLink(landing);
            case WEBLINK:
                return openWebLink(landing);
            case OPEN_MAIN:
                return openMainActivity();
            // A dismissal records a close event and ends the scenario without opening any screen.
            case DISMISS:
                eventManagerProvider.get().collectEvent(
                        "NotifyMessageDismissed",
                        "ActivityClose",
                        getEventProps(),
                        resolvePayloadId(),
                        getSyncPriority()
                );
                return NotifyLogicStateEnum.COMPLETED;
            default:
                // Reached only for an enum constant with no case above.
                throw new IllegalArgumentException("Type is not supported: " + landing.type);
        }
    }

    /**
     * Обработка лендинга web link
     * @param landing описание лендинга
     * @return код нового состояния машины сценариев
     */
    @NonNull
    private NotifyLogicStateEnum openWebLink(@NonNull NotifyGcmMessage.Notification.Landing landing) {
        // Everything, including missing link data and a failed start, is caught below, so this
        // method always returns COMPLETED.
        try {
            // From handleLanding the type is always WEBLINK. The check matters only if this is
            // reached some other way, and its exception is then caught below.
            if (landing.type != NotifyGcmMessage.Notification.Landing.LandingType.WEBLINK) {
                throw new NotifyGcmMessage.IllegalContentException("No link for type " + landing.type);
            }

            final NotifyGcmMessage.Notification.Landing.Link weblink =
                    (NotifyGcmMessage.Notification.Landing.Link) NotifyGcmMessage.requireValue(landing.weblink, "WebLink");
            final Uri uri = Uri.parse(NotifyGcmMessage.requireNonEmpty(weblink.url, "LinkUrl"));

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK lets the activity start from a context that is not an Activity, and
            // CLEAR_TOP removes activities above an existing instance of the target.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // Recorded only after startActivity returns without throwing, so a missing handler
            // reports WebLinkError instead.
            eventManagerProvider.get().collectEvent(
                    "NotifyMessageLandingOpened",
                    landing.type,
                    getEventProps(),
                    resolvePayloadId(),
                    getSyncPriority()
            );
        } catch (Throwable e) {
            FileLog.e("NotifyCommonStateUI", "Failed to open web link", e);
            eventManagerProvider.get().collectEvent("NotifyMessageErrorType",
                    "WebLinkError",
                    getEventProps(),
                    resolvePayloadId(),
                    getSyncPriority()
            );
        }
        return NotifyLogicStateEnum.COMPLETED;
    }

    /**
     * Обработка лендинга deep link
     * @param landing описание лендинга
     * @return код нового состояния машины сценариев
     */
    @NonNull
    private NotifyLogicStateEnum openDeepLink(@NonNull NotifyGcmMessage.Notification.Landing landing) {
        // Same contract as openWebLink: every failure becomes a DeepLinkError event and the result
        // is COMPLETED.
        try {
            if (landing.type != NotifyGcmMessage.Notification.Landing.LandingType.DEEPLINK) {
                throw new NotifyGcmMessage.IllegalContentException("No link for type " + landing.type);
            }

            NotifyGcmMessage.Notification.Landing.Link deeplink =
                    (NotifyGcmMessage.Notification.Landing.Link) NotifyGcmMessage.requireValue(landing.deeplink, "Link");
            Uri uri = Uri.parse(NotifyGcmMessage.requireNonEmpty(deeplink.url, "LinkUrl"));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            PackageManager packageManager = context.getPackageManager();
            // Lists every activity on the device that can view this URI. Flags 0 applies no extra
            // match filter.
            List<ResolveInfo> resolvers = packageManager.queryIntentActivities(intent, 0);
            List<ActivityInfo> activities = new ArrayList<>(resolvers.size());
            // Keeps only matches declared in this app's own package, so the link opens inside the
            // app before any other app is used.
            for (ResolveInfo activityInfo : resolvers) {
                if (activityInfo.activityInfo != null &&
                        TextUtils.equals(context.getPackageName(), activityInfo.activityInfo.packageName)) {
                    activities.add(activityInfo.activityInfo);
                }
            }

            FileLog.v("NotifyCommonStateUI", "Found activities for deep link: %s\n%s", uri, activities);

            boolean deeplinkOpened = false;
            // Candidates are tried in resolver order. A failure to load or start one is logged and
            // the next one is tried, and the first success stops the loop.
            for (ActivityInfo activityInfo : activities) {
                try {
                    // The activity is addressed by its class, so the explicit intent bypasses the
                    // system chooser.
                    Class<?> activityClass = Class.forName(activityInfo.name);
                    Intent localIntent = new Intent(context, activityClass);
                    localIntent.setData(uri);
                    localIntent.setAction(Intent.ACTION_VIEW);
                    localIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(localIntent);
                    deeplinkOpened = true;
                    FileLog.v("NotifyCommonStateUI", "Local activity %s launched for deep link: %s", activityInfo.name, uri);
                    break;
                } catch (Throwable e) {
                    FileLog.e("NotifyCommonStateUI", "Failed to open deep link with local ", e);
                }
            }

            // No local activity started (none matched, or all failed), so the original implicit
            // intent is sent and the system resolves it, possibly to another app.
            if (!deeplinkOpened) {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            // The opened event covers both the local start and the fallback. If the fallback
            // throws, the error event is recorded instead.
            eventManagerProvider.get().collectEvent(
                    "NotifyMessageLandingOpened",
                    landing.type,
                    getEventProps(),
                    resolvePayloadId(),
                    getSyncPriority()
            );
        } catch (Throwable e) {
            FileLog.e("NotifyCommonStateUI", "Failed to open deep link", e);
            eventManagerProvider.get().collectEvent("NotifyMessageErrorType",
                    "DeepLinkError",
                    getEventProps(),
                    resolvePayloadId(),
                    getSyncPriority()
            );
        }
        return NotifyLogicStateEnum.COMPLETED;
    }

    /**
     * Обработка не-визуальных действий
     * @param actions массив действий
     */
    protected final void processActions(@NonNull NotifyGcmMessage.Notification.Action[] actions)
            throws NotifyGcmMessage.IllegalContentException {
        // Actions run in array order. An empty array logs a count of 0 and does nothing.
        FileLog.v("NotifyCommonStateUI", "Process non visualized actions (count = %d)", actions.length);

        for (NotifyGcmMessage.Notification.Action action : actions) {
            // A null type aborts the whole array, and actions before it have already been
            // executed.
            if (action.type == null) {
                throw new NotifyGcmMessage.IllegalContentException("ActionType cannot be null!");
            }
            switch (action.type) {
                case CALLBACK:
                    // Callback failures, including an empty name, are caught per action, so the
                    // loop goes on with the next action.
                    try {
                        actionExecutor.execute(requestFactory.newCallbackRequest(
                                NotifyGcmMessage.requireNonEmpty(action.name, "Name")));
                    } catch (Throwable e) {
                        eventManagerProvider.get().collectEvent(
                                "NotifyMessageErrorType",
                                "ContentFormatError",
                                getEventProps(),
                                resolvePayloadId(),
                                getSyncPriority()
                        );
                        FileLog.e("NotifyCommonStateUI", e, "failed to execute callback url: %s",
                                action.name);
                    }
                    break;
                case EVENT:
                    // Unlike CALLBACK this has no catch, so anything thrown by requireNonEmpty or
                    // collectEvent leaves the method and skips the remaining actions.
                    eventManagerProvider.get().collectEvent(
                            NotifyGcmMessage.requireNonEmpty(action.name, "Name"),
                            action.value,
                            getEventProps(),
                            resolvePayloadId(),
                            getSyncPriority()
                    );
                    break;
                default:
                    throw new IllegalArgumentException("Type is not supported: " + action.type);
            }
        }
    }

    /**
     * Opens the app's launcher activity and always returns COMPLETED, whether or not the start
     * succeeded.
     */
    protected final NotifyLogicStateEnum openMainActivity() {
        boolean mainActivityOpened = false;
        try {
            // getLaunchIntentForPackage returns null when the package declares no launcher
            // activity, which is handled in the else branch.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                eventManagerProvider.get().collectEvent(
                        "NotifyMessageLandingOpened",
                        NotifyGcmMessage.Notification.Landing.LandingType.OPEN_MAIN,
                        getEventProps(),
                        resolvePayloadId(),
                        getSyncPriority()
                );
                // Set only after both the start and the event succeed. If collectEvent throws, the
                // error event below is recorded as well.
                mainActivityOpened = true;
            } else {
                FileLog.e("NotifyCommonStateUI", "Failed to find main activity");
            }
        } catch (Throwable e) {
            FileLog.e("NotifyCommonStateUI", "Failed to start main activity", e);
        }

        // One MainActivityError event covers both a missing launch intent and an exception during
        // the start.
        if (!mainActivityOpened) {
            eventManagerProvider.get().collectEvent(
                    "NotifyMessageErrorType",
                    "MainActivityError",
                    getEventProps(),
                    resolvePayloadId(),
                    getSyncPriority()
            );
        }

        return NotifyLogicStateEnum.COMPLETED;
    }
}
