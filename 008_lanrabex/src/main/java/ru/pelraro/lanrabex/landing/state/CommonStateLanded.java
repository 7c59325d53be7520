/*
 * Reacts to message-bus events for a notification whose landing is on screen. It turns button
 * taps, URL clicks, dismissals, opens, closes and render failures into analytics events, started
 * activities and a returned stage. handleMessage switches on BusMessageType. For button and
 * dismiss events it resolves a landing key, either to a built-in dismiss or open-main landing or
 * through the subclass's getLandings dictionary. It then calls one of the openers; each starts an
 * Intent through the stored Context and reports an opened or error event. Non-visual actions from
 * templates and screens go through processNonVisualActions, and every event uses the content
 * message's key, filled from rawKey on first need.
 */
package ru.pelraro.lanrabex.landing.state;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.SettingsPlugin;
import ru.pelraro.lanrabex.instance.RequestFactory;
import ru.pelraro.lanrabex.inapp.InAppObject;
import ru.pelraro.lanrabex.state.NotifyStage;
import ru.pelraro.lanrabex.state.NotifyState;
import ru.pelraro.lanrabex.message.NotifyGcmMessage;
import ru.pelraro.lanrabex.message.NotifyGcmMessage.Settings.Action;
import ru.pelraro.lanrabex.message.NotifyGcmMessage.Settings.Landing;
import ru.pelraro.lanrabex.message.NotifyGcmMessage.Settings.Landing.LandingScreen;
import ru.pelraro.lanrabex.message.NotifyGcmMessage.Settings.Landing.LandingType;
import ru.pelraro.lanrabex.message.NotifyGcmMessage.Settings.Template;
import ru.pelraro.lanrabex.message.NotifyGcmMessage.ValidationException;
import ru.pelraro.lanrabex.storage.ResultCallback;
import ru.pelraro.lanrabex.ui.activities.ImageAndTextActivity;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

/**
 * Subclasses supply only the landing dictionary through getLandings. handleMessage calls it again
 * for each lookup, keyed first by the activity id in the bundle and then by a template or screen
 * landing key.
 */
public abstract class CommonStateLanded extends NotifyState {
    /**
     * Runs the callback requests that requestFactory builds for CALLBACK actions.
     */
    private ActionExecutor actionExecutor;
    /**
     * A Dagger Lazy, so the event manager is resolved at the first get() call when an event is
     * reported, not at construction.
     */
    private Lazy<EventManager> eventManager;
    private RequestFactory requestFactory;
    private Lazy<SettingsPlugin> dataProvider;
    /**
     * Used to start every Intent and to reach the package manager. Each intent gets
     * FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from a non-Activity
     * context.
     */
    private Context context;

    public CommonStateLanded(@NonNull NotifyStage previousStage, @NonNull InAppObject content,
                             @NonNull Lazy<MessageBus> messageBus,
                             @NonNull Lazy<EventManager> eventManager,
                             @NonNull ActionExecutor actionExecutor,
                             @NonNull RequestFactory requestFactory,
                             @NonNull Lazy<SettingsPlugin> settingsPlugin,
                             @NonNull Context context) {
        // NotifyState receives the previous stage, the content and the bus; the content field it
        // holds is what every handler below reads the message from.
        super(previousStage, content, messageBus);

        this.eventManager = eventManager;
        this.actionExecutor = actionExecutor;
        this.requestFactory = requestFactory;
        this.context = context;
        this.dataProvider = settingsPlugin;
    }

    @Override
    @Nullable
    @SneakyThrows
    public NotifyStage handleMessage(@NonNull BusMessageType type, @NonNull Message message) {
        FileLog.v("NotifyCommonStateLanded", "handle msg %s (data = %s)", type, message);

        switch (type) {
            case NOTIFY_MANAGER_BUTTON_ACTION:
                // The bundle carries "activity_id", naming the screen the button sits on, and
                // "button_index". An empty or missing id skips the branch, and the method returns
                // null.
                Bundle buttonBundle = MessageBusUtils.getArg(message, Bundle.class);
                String buttonActivityId = buttonBundle.getString("activity_id");
                if (!TextUtils.isEmpty(buttonActivityId)) {
                    // Only ACTIVITY landings have buttons, so any other non-null type falls
                    // through to the break.
                    Landing landing = getLandings().get(buttonActivityId);
                    if (landing.type == null) {
                        throw new ValidationException("Type cannot be null!");
                    }
                    if (landing.type == LandingType.ACTIVITY) {
                        LandingScreen landingScreen = NotifyGcmMessage.requireNonNull(landing.screen, "Activity");
                        // The default of -1 makes a missing index fail the range check. With 3
                        // buttons, indexes 0 to 2 proceed, while 3 or -1 skip to return null. A
                        // null buttons array counts as empty, so every index fails.
                        int buttonIndex = buttonBundle.getInt("button_index", -1);
                        if (buttonIndex >= 0 && buttonIndex < (landingScreen.buttons == null
                                ? NotifyGcmMessage.emptyTemplates() : landingScreen.buttons).length) {
                            Template template = (landingScreen.buttons == null
                                    ? NotifyGcmMessage.emptyTemplates() : landingScreen.buttons)[buttonIndex];
                            Map<String, Landing> landings = getLandings();
                            // The tapped button's landingKey names where it leads. A missing
                            // dictionary or an empty key is logged and thrown as a configuration
                            // error.
                            final String landingKey = template.landingKey;
                            if (landings == null || TextUtils.isEmpty(landingKey)) {
                                FileLog.e("ERROR", "%s - %s", landingKey, landings);
                                throw new ValidationException("Landing must be configured");
                            }
                            Landing templateLanding;
                            // The reserved names are matched case-insensitively before the
                            // dictionary. So "dismiss" or "Open_Main" map to built-in landings,
                            // and a dictionary entry under those names is never consulted.
                            if (LandingType.DISMISS.name().equalsIgnoreCase(landingKey)) {
                                templateLanding = NotifyGcmMessage.getDismissLanding();
                            } else if (LandingType.OPEN_MAIN.name().equalsIgnoreCase(landingKey)) {
                                templateLanding = NotifyGcmMessage.getOpenMainLanding();
                            } else {
                                templateLanding = landings.get(landingKey);
                                if (templateLanding == null) {
                                    throw new ValidationException("Landing not found in dictionary");
                                }
                            }
                            // The raw key becomes the activity_id passed to openActivity, so the
                            // next ImageAndTextActivity shows that dictionary entry.
                            final String templateLandingId = NotifyGcmMessage.requireNonEmpty(template.landingKey, "Landing");
                            if (templateLanding.type == null) {
                                throw new ValidationException("Type cannot be null!");
                            }
                            NotifyStage nextStage;
                            // openActivity returns null on success and COMPLETED on failure. The
                            // web link, deep link and main-activity openers return COMPLETED in
                            // every case.
                            switch (templateLanding.type) {
                                case ACTIVITY:
                                    nextStage = openActivity(templateLanding, templateLandingId);
                                    break;
                                case WEBVIEW:
                                    // WEBVIEW yields null, so the button's actions below are not
                                    // run for it.
                                    nextStage = null;
                                    break;
                                case WEBLINK:
                                    nextStage = openWebLink(templateLanding);
                                    break;
                                case DEEPLINK:
                                    nextStage = openDeepLink(templateLanding);
                                    break;
                                case DISMISS: {
                                    // If key is null and rawKey is not, key is set to rawKey's
                                    // string form on the shared message. This and later events
                                    // then carry the same key; with both null the event is sent
                                    // with a null key.
                                    NotifyGcmMessage notifyMessage = content.getMessage();
                                    if (notifyMessage.key == null && notifyMessage.rawKey != null) {
                                        notifyMessage.key = notifyMessage.rawKey.toString();
                                    }
                                    eventManager.get().collectEvent("NotifyMessageDismissed", "ActivityClose", notifyMessage.key, getPriority());
                                    nextStage = NotifyStage.COMPLETED;
                                    break;
                                }
                                case OPEN_MAIN:
                                    nextStage = openMainActivity();
                                    break;

                                default:
                                    throw new IllegalArgumentException("Type is not supported: " + templateLanding.type);
                            }

                            // Actions run only when a stage came back. A successfully opened
                            // activity returns null and skips them; a failed one returns COMPLETED
                            // and still runs them, after the navigation attempt.
                            if (nextStage != null) {
                                processNonVisualActions(template.actions == null
                                        ? NotifyGcmMessage.emptyActions() : template.actions);
                            }

                            return nextStage;
                        }
                    }
                }
                break;
            case NOTIFY_MANAGER_URL_CLICK_ACTION:
                // The first argument is read and ignored; the URL is the argument at index 1.
                MessageBusUtils.getArg(message, Bundle.class, 0);
                final String url = MessageBusUtils.getArg(message, String.class, 1);
                return openUrl(url);
            case NOTIFY_MANAGER_DISMISS_ACTION:
                // For an ACTIVITY screen, the dismissal is reported and the screen's
                // dismissActions run first. Then the screen's own landingKey is resolved, and only
                // an OPEN_MAIN target leads to navigation.
                Bundle dismissBundle = MessageBusUtils.getArg(message, Bundle.class);
                String dismissActivityId = dismissBundle.getString("activity_id");
                if (!TextUtils.isEmpty(dismissActivityId)) {
                    Landing landing = getLandings().get(dismissActivityId);
                    if (landing.type == null) {
                        throw new ValidationException("Type cannot be null!");
                    }
                    if (landing.type == LandingType.ACTIVITY) {
                        LandingScreen landingScreen = NotifyGcmMessage.requireNonNull(landing.screen, "Activity");
                        NotifyGcmMessage notifyMessage = content.getMessage();
                        if (notifyMessage.key == null && notifyMessage.rawKey != null) {
                            notifyMessage.key = notifyMessage.rawKey.toString();
                        }
                        eventManager.get().collectEvent("NotifyMessageDismissed", "ActivityClose", notifyMessage.key, getPriority());
                        // The actions run before the landing key is checked, so a bad key throws
                        // after the event and actions have already taken effect.
                        processNonVisualActions(landingScreen.dismissActions == null
                                ? NotifyGcmMessage.emptyActions() : landingScreen.dismissActions);
                        Map<String, Landing> landings = getLandings();
                        final String landingKey = landingScreen.landingKey;
                        if (landings == null || TextUtils.isEmpty(landingKey)) {
                            FileLog.e("ERROR", "%s - %s", landingKey, landings);
                            throw new ValidationException("Landing must be configured");
                        }
                        Landing templateLanding;
                        if (LandingType.DISMISS.name().equalsIgnoreCase(landingKey)) {
                            templateLanding = NotifyGcmMessage.getDismissLanding();
                        } else if (LandingType.OPEN_MAIN.name().equalsIgnoreCase(landingKey)) {
                            templateLanding = NotifyGcmMessage.getOpenMainLanding();
                        } else {
                            templateLanding = landings.get(landingKey);
                            if (templateLanding == null) {
                                throw new ValidationException("Landing not found in dictionary");
                            }
                        }
                        if (templateLanding.type == null) {
                            throw new ValidationException("Type cannot be null!");
                        }
                        // The result of openMainActivity is not used. A failure there is reported
                        // inside it, and the dismissal still completes.
                        if (templateLanding.type == LandingType.OPEN_MAIN) {
                            openMainActivity();
                        }
                    }
                }
                // Also reached with an empty id or a non-ACTIVITY landing, so every dismiss
                // message that throws nothing ends in COMPLETED.
                return NotifyStage.COMPLETED;
            case NOTIFY_MANAGER_OPEN_ACTION:
                // For an ACTIVITY screen, runs its openActions without reporting an event of its
                // own; the stage stays, because the method returns null.
                Bundle openBundle = MessageBusUtils.getArg(message, Bundle.class);
                String openActivityId = openBundle.getString("activity_id");
                if (!TextUtils.isEmpty(openActivityId)) {
                    Landing landing = getLandings().get(openActivityId);
                    if (landing.type == null) {
                        throw new ValidationException("Type cannot be null!");
                    }
                    if (landing.type == LandingType.ACTIVITY) {
                        LandingScreen landingScreen = NotifyGcmMessage.requireNonNull(landing.screen, "Activity");
                        processNonVisualActions(landingScreen.openActions == null
                                ? NotifyGcmMessage.emptyActions() : landingScreen.openActions);
                    }
                }
                break;
            case NOTIFY_MANAGER_LANDING_CLOSED: {
                // The landing was closed without a button, so it is reported as "ActivityHide"
                // rather than "ActivityClose".
                NotifyGcmMessage notifyMessage = content.getMessage();
                if (notifyMessage.key == null && notifyMessage.rawKey != null) {
                    notifyMessage.key = notifyMessage.rawKey.toString();
                }
                eventManager.get().collectEvent("NotifyMessageDismissed", "ActivityHide", notifyMessage.key, getPriority());
                return NotifyStage.COMPLETED;
            }
            case NOTIFY_MANAGER_LANDING_RENDER_FAILED: {
                // Reports a render error for this message and finishes it.
                NotifyGcmMessage notifyMessage = content.getMessage();
                if (notifyMessage.key == null && notifyMessage.rawKey != null) {
                    notifyMessage.key = notifyMessage.rawKey.toString();
                }
                eventManager.get().collectEvent("NotifyMessageErrorType", "LandingRenderError", notifyMessage.key, getPriority());
                return NotifyStage.COMPLETED;
            }
            case NOTIFY_MANAGER_REQUEST_DATA:
                // The callback is the argument at index 1. It gets the current message and a null
                // second argument, and the method returns null.
                ResultCallback<NotifyGcmMessage> callback = MessageBusUtils.getArg(message, ResultCallback.class, 1);
                callback.onResult(content.getMessage(), null);
                break;
        }

        return null;
    }

    /**
     * Views the URL with ACTION_VIEW. On success the event value is the URL itself. Any failure,
     * such as ActivityNotFoundException when nothing handles the URI, is logged and reported as a
     * URL error. Either way the stage is COMPLETED.
     */
    private NotifyStage openUrl(@NonNull final String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
            NotifyGcmMessage notifyMessage = content.getMessage();
            if (notifyMessage.key == null && notifyMessage.rawKey != null) {
                notifyMessage.key = notifyMessage.rawKey.toString();
            }
            eventManager.get().collectEvent("NotifyMessageContentUrlClicked", url, notifyMessage.key, getPriority());
        } catch (Throwable e) {
            FileLog.e("NotifyCommonStateLanded", "Failed to open web link", e);
            NotifyGcmMessage notifyMessage = content.getMessage();
            if (notifyMessage.key == null && notifyMessage.rawKey != null) {
                notifyMessage.key = notifyMessage.rawKey.toString();
            }
            eventManager.get().collectEvent("NotifyMessageContentUrlError", url, notifyMessage.key, getPriority());
        }

        return NotifyStage.COMPLETED;
    }

    @NonNull
    private NotifyStage openActivity(@NonNull Landing landing, @NonNull String id) {
        try {
            // Opens ImageAndTextActivity with "notification_id" from the content key and
            // "activity_id" naming the landing entry to show.
            Intent activityIntent = new Intent(context, ImageAndTextActivity.class);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activityIntent.putExtra("notification_id", content.getKey());
            activityIntent.putExtra("activity_id", id);
            context.startActivity(activityIntent);
            // This check runs after startActivity, so a null type throws into the catch. An
            // ActivityError is then reported even though the activity was already started.
            if (landing.type == null) {
                throw new ValidationException("Type cannot be null!");
            }
            NotifyGcmMessage notifyMessage = content.getMessage();
            if (notifyMessage.key == null && notifyMessage.rawKey != null) {
                notifyMessage.key = notifyMessage.rawKey.toString();
            }
            eventManager.get().collectEvent("NotifyMessageLandingOpened", landing.type, notifyMessage.key, getPriority());
        } catch (Throwable t) {
            FileLog.e("NotifyCommonStateLanded", "Failed to start activity", t);
            NotifyGcmMessage notifyMessage = content.getMessage();
            if (notifyMessage.key == null && notifyMessage.rawKey != null) {
                notifyMessage.key = notifyMessage.rawKey.toString();
            }
            eventManager.get().collectEvent("NotifyMessageErrorType", "ActivityError", notifyMessage.key, getPriority());
            // A failure ends the message with COMPLETED; on success null is returned, after the
            // opened event.
            return NotifyStage.COMPLETED;
        }
        return null;
    }

    @SneakyThrows
    private NotifyStage processNonVisualActions(@NonNull Action[] actions) {
        FileLog.v("NotifyCommonStateLanded", "Process non visualized actions (count = %d)", actions.length);

        for (Action action : actions) {
            if (action.type == null) {
                throw new ValidationException("ActionType cannot be null!");
            }
            switch (action.type) {
                case EVENT: {
                    String eventName = NotifyGcmMessage.requireNonEmpty(action.name, "Name");
                    String eventValue = action.value;
                    NotifyGcmMessage notifyMessage = content.getMessage();
                    if (notifyMessage.key == null && notifyMessage.rawKey != null) {
                        notifyMessage.key = notifyMessage.rawKey.toString();
                    }
                    eventManager.get().collectEvent(eventName, eventValue, notifyMessage.key, getPriority());
                }
                break;
                case CALLBACK: {
                    try {
                        // Builds a callback request from the action name and hands it to the
                        // executor. Anything thrown while building or executing it goes to the
                        // catch.
                        actionExecutor.execute(requestFactory.createCallbackRequest(NotifyGcmMessage.requireNonEmpty(action.name, "Name")));
                    } catch (Throwable t) {
                        NotifyGcmMessage notifyMessage = content.getMessage();
                        if (notifyMessage.key == null && notifyMessage.rawKey != null) {
                            notifyMessage.key = notifyMessage.rawKey.toString();
                        }
                        eventManager.get().collectEvent("NotifyMessageErrorType", "ContentFormatError", notifyMessage.key, getPriority());
                        FileLog.e("NotifyCommonStateLanded", t, "failed to execute callback url: %s", NotifyGcmMessage.requireNonEmpty(action.name, "Name"));
                    }
                }
                break;
                default:
                    throw new IllegalArgumentException("Type is not supported: " + action.type);
            }
        }

        return null;
    }

    /**
     * Starts the app's own launcher intent from the package manager. succeed becomes true only
     * after the start and the opened event. A null launch intent or any exception leads to a
     * MainActivityError event, and the result is always COMPLETED.
     */
    private NotifyStage openMainActivity() {
        boolean succeed = false;
        try {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent != null) {
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(launchIntent);
                NotifyGcmMessage notifyMessage = content.getMessage();
                if (notifyMessage.key == null && notifyMessage.rawKey != null) {
                    notifyMessage.key = notifyMessage.rawKey.toString();
                }
                eventManager.get().collectEvent("NotifyMessageLandingOpened", LandingType.OPEN_MAIN, notifyMessage.key, getPriority());
                succeed = true;
            } else {
                FileLog.e("NotifyCommonStateLanded", "Failed to find main activity");
            }
        } catch (Throwable t) {
            FileLog.e("NotifyCommonStateLanded", "Failed to start main activity", t);
        }

        if (!succeed) {
            NotifyGcmMessage notifyMessage = content.getMessage();
            if (notifyMessage.key == null && notifyMessage.rawKey != null) {
                notifyMessage.key = notifyMessage.rawKey.toString();
            }
            eventManager.get().collectEvent("NotifyMessageErrorType", "MainActivityError", notifyMessage.key, getPriority());
        }

        return NotifyStage.COMPLETED;
    }

    @NonNull
    private NotifyStage openWebLink(@NonNull Landing landing) {
        try {
            // Only WEBLINK landings pass. Any other type throws into the catch and is reported as
            // WebLinkError.
            if (landing.type != LandingType.WEBLINK) {
                throw new ValidationException("No link for type " + landing.type);
            }
            // A missing webLink or an empty url also throws here and ends as WebLinkError.
            Intent implicitIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    NotifyGcmMessage.requireNonEmpty(NotifyGcmMessage.requireNonNull(landing.webLink, "WebLink").url, "LinkUrl")
            ));
            implicitIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(implicitIntent);
            if (landing.type == null) {
                throw new ValidationException("Type cannot be null!");
            }
            NotifyGcmMessage notifyMessage = content.getMessage();
            if (notifyMessage.key == null && notifyMessage.rawKey != null) {
                notifyMessage.key = notifyMessage.rawKey.toString();
            }
            eventManager.get().collectEvent("NotifyMessageLandingOpened", landing.type, notifyMessage.key, getPriority());
        } catch (Throwable t) {
            FileLog.e("NotifyCommonStateLanded", "Failed to open web link", t);
            NotifyGcmMessage notifyMessage = content.getMessage();
            if (notifyMessage.key == null && notifyMessage.rawKey != null) {
                notifyMessage.key = notifyMessage.rawKey.toString();
            }
            eventManager.get().collectEvent("NotifyMessageErrorType", "WebLinkError", notifyMessage.key, getPriority());
        }
        return NotifyStage.COMPLETED;
    }

    @NonNull
    private NotifyStage openDeepLink(@NonNull Landing landing) {
        try {
            if (landing.type != LandingType.DEEPLINK) {
                throw new ValidationException("No link for type " + landing.type);
            }
            // The landing must carry a deepLink with a non-empty url; otherwise the catch reports
            // DeepLinkError.
            Uri uri = Uri.parse(NotifyGcmMessage.requireNonEmpty(NotifyGcmMessage.requireNonNull(landing.deepLink, "Link").url, "LinkUrl"));
            Intent implicitIntent = new Intent(Intent.ACTION_VIEW, uri);
            // Finds the activities that can view the URI and keeps those declared in this app's
            // own package. For example, if this app and a browser both match, only this app's
            // activity is kept, so it is launched directly and no chooser appears.
            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(implicitIntent, 0);
            List<ActivityInfo> suitableActivities = new ArrayList<>(resInfoList.size());
            for (ResolveInfo resolveInfo : resInfoList) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                if (activityInfo != null && TextUtils.equals(context.getPackageName(), activityInfo.packageName)) {
                    suitableActivities.add(activityInfo);
                }
            }
            FileLog.v("NotifyCommonStateLanded", "Found activities for deep link: %s\n%s", uri, suitableActivities);
            boolean isLaunched = false;
            for (ActivityInfo suitableActivity : suitableActivities) {
                try {
                    // Each candidate is loaded by its class name and started explicitly with the
                    // URI and ACTION_VIEW. If one fails, the error is logged and the next
                    // candidate is tried; the loop stops at the first that starts.
                    Class clazz = Class.forName(suitableActivity.name);
                    Intent intent = new Intent(context, clazz);
                    intent.setData(uri);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                    isLaunched = true;
                    FileLog.v("NotifyCommonStateLanded", "Local activity %s launched for deep link: %s", suitableActivity.name, uri);
                    break;
                } catch (Throwable t) {
                    FileLog.e("NotifyCommonStateLanded", "Failed to open deep link with local ", t);
                }
            }
            // If no candidate in this package started, the implicit intent goes to the system,
            // which picks any app that handles the URI.
            if (!isLaunched) {
                implicitIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(implicitIntent);
            }
            if (landing.type == null) {
                throw new ValidationException("Type cannot be null!");
            }
            NotifyGcmMessage notifyMessage = content.getMessage();
            if (notifyMessage.key == null && notifyMessage.rawKey != null) {
                notifyMessage.key = notifyMessage.rawKey.toString();
            }
            eventManager.get().collectEvent("NotifyMessageLandingOpened", landing.type, notifyMessage.key, getPriority());
        } catch (Throwable t) {
            FileLog.e("NotifyCommonStateLanded", "Failed to open deep link", t);
            NotifyGcmMessage notifyMessage = content.getMessage();
            if (notifyMessage.key == null && notifyMessage.rawKey != null) {
                notifyMessage.key = notifyMessage.rawKey.toString();
            }
            eventManager.get().collectEvent("NotifyMessageErrorType", "DeepLinkError", notifyMessage.key, getPriority());
        }
        return NotifyStage.COMPLETED;
    }

    /**
     * Maps landing ids and keys to Landing entries. Only the template and dismiss key lookups
     * check the returned map for null.
     */
    protected abstract Map<String, Landing> getLandings();
}
