/*
 * Base for notification states that carry out a landing chosen for a message. handleLanding maps
 * the landing type to a next state, starting an activity for deep links, web links and the main
 * launcher entry, and reports each outcome through EventManager with the shared event properties,
 * metadata and flags. handleActions runs actions that have no UI in array order, collecting EVENT
 * actions as events and executing CALLBACK actions as built requests. Launch failures are caught,
 * logged and turned into error events, while unsupported types throw IllegalArgumentException.
 */
package app.notify.landing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.MessageBus;

public abstract class LandingState extends NotifyLogicState {
    /**
     * Held as a Lazy and resolved with get() only at the moment an event is collected.
     */
    public final Lazy<EventManager> eventManager;
    public final ActionExecutor actionExecutor;
    public final NotifyRequestFactory callbackFactory;
    public final Context context;

    public LandingState(@NonNull final NotifyLogicStateEnum state,
                        @NonNull final NotifyLogicData data,
                        @NonNull final Lazy<MessageBus> messageBus,
                        @NonNull final Lazy<EventManager> eventManager,
                        @NonNull final ActionExecutor actionExecutor,
                        @NonNull final NotifyRequestFactory callbackFactory,
                        @NonNull final Context context,
                        @NonNull final Lazy<NotifyApiSettings> apiSettings,
                        @NonNull final Lazy<NetworkManager> networkManager) {
        super(state, data, messageBus, apiSettings, networkManager);
        this.eventManager = eventManager;
        this.actionExecutor = actionExecutor;
        this.callbackFactory = callbackFactory;
        this.context = context;
    }

    @NonNull
    public NotifyLogicStateEnum handleLanding(@NonNull final NotifyGcmMessage.Notification.Landing landing) throws
    NotifyGcmMessage.IllegalContentException {
        // ACTIVITY and WEBVIEW return LANDED without starting anything or collecting an event
        // here. Every other handled type ends in COMPLETED, and an unknown type throws.
        switch (landing.getType()) {
            case ACTIVITY:
                return NotifyLogicStateEnum.LANDED;
            case WEBVIEW:
                return NotifyLogicStateEnum.LANDED;
            case DEEPLINK:
                // Becomes true only after a local activity has started, and decides whether the
                // system-resolved fallback runs.
                boolean deeplinkSucceed = false;
                try {
                    // Anything thrown from here to the end of the branch, including from the URL
                    // check, reaches the outer catch and is reported as DeepLinkError.
                    final String url = NotifyGcmMessage.requireNonEmpty(landing.getDeeplink().url, "LinkUrl");
                    final Uri uri = Uri.parse(url);

                    final Intent defaultIntent = new Intent(Intent.ACTION_VIEW, uri);
                    final List<ResolveInfo> resolvedActivities = context.getPackageManager()
                            .queryIntentActivities(defaultIntent, 0);
                    final List<ActivityInfo> localActivities = new ArrayList<>(resolvedActivities.size());
                    for (final ResolveInfo resolveInfo : resolvedActivities) {
                        final ActivityInfo activityInfo = resolveInfo.activityInfo;
                        // Keeps only activities declared by this app's own package;
                        // TextUtils.equals also copes with a null package name.
                        if (activityInfo != null && TextUtils.equals(context.getPackageName(), activityInfo.packageName)) {
                            localActivities.add(activityInfo);
                        }
                    }

                    FileLog.v("NotifyCommonStateUI", "Found activities for deep link: %s\n%s", uri, localActivities);

                    // prefer an activity of this application that handles the link
                    for (final ActivityInfo activityInfo : localActivities) {
                        try {
                            // Loads the activity class by name; if loading or starting fails, the
                            // error is logged and the next candidate is tried, and the loop stops
                            // after the first success.
                            final Intent localIntent = new Intent(context, Class.forName(activityInfo.name));
                            localIntent.setData(uri);
                            localIntent.setAction(Intent.ACTION_VIEW);
                            // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an
                            // Activity.
                            localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(localIntent);
                            deeplinkSucceed = true;

                            FileLog.v("NotifyCommonStateUI", "Local activity %s launched for deep link: %s", activityInfo.name, uri);
                            break;
                        } catch (Throwable exception) {
                            FileLog.e("NotifyCommonStateUI", "Failed to open deep link with local ", exception);
                        }
                    }

                    // Runs when no local activity matched or every candidate failed. If nothing on
                    // the device handles the URI, startActivity throws and the outer catch reports
                    // DeepLinkError.
                    if (!deeplinkSucceed) {
                        defaultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(defaultIntent);
                    }

                    // Collected only after an activity has actually started.
                    eventManager.get().collectEvent("NotifyMessageLandingOpened", landing.getType(),
                            getEventProperties(), data.getMessage().getMetadataString(), getEventFlags());

                } catch (Throwable exception) {
                    FileLog.e("NotifyCommonStateUI", "Failed to open deep link", exception);
                    eventManager.get().collectEvent("NotifyMessageErrorType", "DeepLinkError",
                            getEventProperties(), data.getMessage().getMetadataString(), getEventFlags());
                }

                // COMPLETED is returned whether the link opened or failed.
                return NotifyLogicStateEnum.COMPLETED;
            case WEBLINK:
                try {
                    final String url =
                            NotifyGcmMessage.requireNonEmpty(landing.getWeblink().url, "LinkUrl");
                    // Web links skip the search for a local activity and always go to whatever the
                    // system resolves for the URI.
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);

                    eventManager.get().collectEvent("NotifyMessageLandingOpened", landing.getType(),
                            getEventProperties(), data.getMessage().getMetadataString(), getEventFlags());
                } catch (Throwable exception) {
                    FileLog.e("NotifyCommonStateUI", "Failed to open web link", exception);
                    eventManager.get().collectEvent("NotifyMessageErrorType", "WebLinkError",
                            getEventProperties(), data.getMessage().getMetadataString(), getEventFlags());
                }

                return NotifyLogicStateEnum.COMPLETED;
            // Dismissal only records an event and starts nothing.
            case DISMISS:
                eventManager.get().collectEvent("NotifyMessageDismissed", "ActivityClose",
                        getEventProperties(), data.getMessage().getMetadataString(), getEventFlags());
                return NotifyLogicStateEnum.COMPLETED;
            case OPEN_MAIN:
                return openMainActivity();
            default:
                throw new IllegalArgumentException("Type is not supported: " + landing.getType());
        }

    }

    /**
     * Actions run in array order, and an empty array only logs a count of 0. A null type or
     * unsupported type throws and skips the rest, but the actions before it have already taken
     * effect.
     */
    public void handleActions(@NonNull final NotifyGcmMessage.Notification.Action[] actions)
            throws NotifyGcmMessage.IllegalContentException {
        FileLog.v("NotifyCommonStateUI", "Process non visualized actions (count = %d)", actions.length);
        for (final NotifyGcmMessage.Notification.Action item : actions) {
            final NotifyGcmMessage.Notification.Action.ActionType type = item.type;
            if (type == null) {
                throw new NotifyGcmMessage.IllegalContentException("ActionType cannot be null!");
            }

            switch (type) {
                case EVENT:
                    // The action's own name and value become the event name and value.
                    eventManager.get().collectEvent(item.getName(), item.value,
                            getEventProperties(), data.getMessage().getMetadataString(), getEventFlags());
                    break;
                case CALLBACK:
                    // A failure while building or executing the request is reported as
                    // ContentFormatError and logged; the loop then continues with the next action.
                    try {
                        actionExecutor.execute(callbackFactory.createCallbackRequest(item.getName()));
                    } catch (Throwable exception) {
                        eventManager.get().collectEvent("NotifyMessageErrorType", "ContentFormatError",
                                getEventProperties(), data.getMessage().getMetadataString(), getEventFlags());
                        FileLog.e("NotifyCommonStateUI", exception, "failed to execute callback url: %s", item.name);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Type is not supported: " + item.type);
            }
        }
    }

    /**
     * Starts the app's launcher activity and always returns COMPLETED. A missing launch intent or
     * any thrown error leaves the flag false, and exactly one MainActivityError event is then
     * collected.
     */
    @NonNull
    public NotifyLogicStateEnum openMainActivity() {
        boolean openMainSucceed = false;
        try {
            // getLaunchIntentForPackage returns null when the package declares no launcher entry
            // point.
            final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);

                eventManager.get().collectEvent("NotifyMessageLandingOpened", NotifyGcmMessage.Notification.Landing.LandingType.OPEN_MAIN,
                        getEventProperties(), data.getMessage().getMetadataString(), getEventFlags());

                // Set only after both the start and the event succeed, so a failure while
                // collecting the opened event after a successful start also produces
                // MainActivityError.
                openMainSucceed = true;
            } else {
                FileLog.e("NotifyCommonStateUI", "Failed to find main activity");
            }
        } catch (Throwable exception) {
            FileLog.e("NotifyCommonStateUI", "Failed to start main activity", exception);
        }
        if (!openMainSucceed) {
            eventManager.get().collectEvent("NotifyMessageErrorType", "MainActivityError",
                    getEventProperties(), data.getMessage().getMetadataString(), getEventFlags());
        }
        return NotifyLogicStateEnum.COMPLETED;
    }
}
