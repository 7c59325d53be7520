/*
 * Abstract landing-page state of the notifier logic machine: it turns message-bus events about a
 * shown landing into event reports, action runs and a next state. Those events are dismiss, close,
 * open, button press, render failure, link click and data request. Subclasses supply two pieces:
 * prepareLanding(), which the dismiss, open, button and link branches call first, and
 * getLandings(), which maps activity ids to landing descriptions. Dismiss, render failure and link
 * click always return COMPLETED, and close returns COMPLETED by default. A valid button press
 * returns whatever handleLanding picks for its target, and other paths return null.
 */
package app.notify.landing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import receivers.GcmMessageReceiver;

import dagger.Lazy;

import java.util.Map;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

/**
 * Общий обработчик состояния показа посадочной страницы.
 */
public abstract class NotifyLandedState extends LandingState {
    private static final String TAG = "NotifyCommonStateLanded";

    /**
     * Контекст приложения
     */
    public final Context context;

    /**
     * Центральный сборщик событий.
     */
    public final Lazy<EventManager> eventManager;

    /**
     * Создание состояния.
     *
     * @param state состояние лог-машины
     * @param data данные лог-машины
     * @param messageBus центральная шина сообщений
     * @param eventManager центральный сборщик событий
     * @param executor исполнитель действий
     * @param dependency фабрика действий
     * @param context контекст приложения
     * @param apiSettings настройки уведомлений
     * @param net менеджер сетевого взаимодействия
     */
    public NotifyLandedState(@NonNull NotifyLogicStateEnum state,
                             @NonNull NotifyLogicData data,
                             @NonNull Lazy<MessageBus> messageBus,
                             @NonNull Lazy<EventManager> eventManager,
                             @NonNull ActionExecutor executor,
                             @NonNull NotifyRequestFactory dependency,
                             @NonNull Context context,
                             @NonNull Lazy<NotifyApiSettings> apiSettings,
                             @NonNull Lazy<NetworkManager> net) {
        super(state, data, messageBus, eventManager, executor, dependency, context, apiSettings, net);
        this.eventManager = eventManager;
        this.context = context;
    }

    @Nullable
    @Override
    public NotifyLogicStateEnum handleMessage(@NonNull BusMessageType type, @NonNull Message msg)
            throws NotifyGcmMessage.IllegalContentException {
        FileLog.v(TAG, "handle msg %s (data = %s)", type, msg);
        switch (type) {
            // Dismissing a landing reports ActivityClose and runs the activity's dismiss actions.
            // If the dismiss landing is OPEN_MAIN, it also opens the main activity.
            case NOTIFY_MANAGER_DISMISS_ACTION: {
                final Bundle args = MessageBusUtils.getArg(msg, Bundle.class);
                prepareLanding();

                // обрабатываем действия при закрытии посадочной страницы
                final String activityId = args.getString("activity_id");
                // An empty activity_id, an id absent from the landing map, or a landing that is
                // not of type ACTIVITY skips all dismiss handling. The state still completes in
                // those cases.
                if (!TextUtils.isEmpty(activityId)) {
                    final NotifyGcmMessage.Notification.Landing landing = getLandings().get(activityId);
                    if (landing != null && landing.getType() == NotifyGcmMessage.Notification.Landing.LandingType.ACTIVITY) {
                        final NotifyGcmMessage.Notification.Landing.Activity activity = landing.getActivity();
                        eventManager.get().collectEvent("NotifyMessageDismissed", "ActivityClose",
                                getEventProperties(), data.getMessage().getMetadataString(), getEventFlags());
                        final NotifyGcmMessage.Notification.Action[] dismissActions = activity.dismiss_actions;
                        // A null action array is replaced by the shared EMPTY_ACTIONS, so
                        // handleActions always receives an array.
                        handleActions(dismissActions != null ? dismissActions : NotifyGcmMessage.EMPTY_ACTIONS);
                        // The dismiss landing is resolved against the same landing map. Only the
                        // OPEN_MAIN type triggers openMainActivity; any other type is left alone.
                        if (NotifyGcmMessage.Notification.findLanding(activity.dismiss_landing, getLandings()).getType()
                                == NotifyGcmMessage.Notification.Landing.LandingType.OPEN_MAIN) {
                            openMainActivity();
                        }
                    }
                }

                return NotifyLogicStateEnum.COMPLETED;
            }
            // A plain close is delegated to the public handleLandingHidden, so a subclass can
            // change the reported event or the resulting state.
            case NOTIFY_MANAGER_LANDING_CLOSED: {
                return handleLandingHidden();
            }

            // Opening runs the activity's open actions but leaves through break with null. No next
            // state is returned, so button, dismiss and close events can still follow.
            case NOTIFY_MANAGER_OPEN_ACTION: {
                final Bundle args = MessageBusUtils.getArg(msg, Bundle.class);
                prepareLanding();

                // отрабатываем действия при открытии посадочной страницы
                final String activityId = args.getString("activity_id");
                if (!TextUtils.isEmpty(activityId)) {
                    final NotifyGcmMessage.Notification.Landing landing = getLandings().get(activityId);
                    if (landing != null && landing.getType() == NotifyGcmMessage.Notification.Landing.LandingType.ACTIVITY) {
                        final NotifyGcmMessage.Notification.Action[] openActions = landing.getActivity().open_actions;
                        handleActions(openActions != null ? openActions : NotifyGcmMessage.EMPTY_ACTIONS);
                    }
                }

                break;
            }
            case NOTIFY_MANAGER_BUTTON_ACTION: {
                final Bundle args = MessageBusUtils.getArg(msg, Bundle.class);
                prepareLanding();

                // обрабатываем нажатие одной из кнопок в валидной посадочной странице
                final String activityId = args.getString("activity_id");
                if (!TextUtils.isEmpty(activityId)) {
                    final NotifyGcmMessage.Notification.Landing landing = getLandings().get(activityId);
                    if (landing != null && landing.getType() == NotifyGcmMessage.Notification.Landing.LandingType.ACTIVITY) {
                        final NotifyGcmMessage.Notification.Landing.Activity activity = landing.getActivity();

                        // находим нужную кнопку
                        final int buttonIndex = args.getInt("button_index", -1);
                        // A missing button_index defaults to -1, which fails this range check. For
                        // example, with three buttons only 0, 1 and 2 pass; any other index falls
                        // through to null.
                        if (buttonIndex >= 0 && buttonIndex < activity.getButtons().length) {
                            final NotifyGcmMessage.Notification.Button button = activity.getButtons()[buttonIndex];
                            final NotifyGcmMessage.Notification.Landing targetLanding =
                                    NotifyGcmMessage.Notification.findLanding(button.landing, getLandings());
                            NotifyGcmMessage.require(button.landing, "Landing");

                            // The button's own actions run only when handleLanding returns a
                            // non-null state for the target landing. The result is returned either
                            // way, so a null result runs no button actions.
                            final NotifyLogicStateEnum nextState = handleLanding(targetLanding);
                            if (nextState != null) {
                                final NotifyGcmMessage.Notification.Action[] actions = button.actions;
                                handleActions(actions != null ? actions : NotifyGcmMessage.EMPTY_ACTIONS);
                            }

                            return nextState;
                        }
                    }
                }

                break;
            }
            // Render failures are reported as LandingRenderError and complete the state without
            // calling prepareLanding or reading any arguments.
            case NOTIFY_MANAGER_LANDING_RENDER_FAILED: {
                eventManager.get().collectEvent("NotifyMessageErrorType",
                        "LandingRenderError",
                        getEventProperties(), data.getMessage().getMetadataString(), getEventFlags());
                return NotifyLogicStateEnum.COMPLETED;
            }
            case NOTIFY_MANAGER_URL_CLICK_ACTION: {
                MessageBusUtils.getArg(msg, Bundle.class, 0);
                // The URL is taken from argument 1 of the message; argument 0 is read as a Bundle
                // first.
                final String url = MessageBusUtils.getArg(msg, String.class, 1);
                prepareLanding();
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
                    // non-activity context such as the application context. CLEAR_TOP is added
                    // alongside it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                    // The click is reported only after startActivity returns, so a failed launch
                    // is never counted as a click.
                    eventManager.get().collectEvent("NotifyMessageContentUrlClicked",
                            url, getEventProperties(), data.getMessage().getMetadataString(), getEventFlags());
                } catch (Throwable th) {
                    FileLog.e(TAG, "Failed to open web link", th);
                    eventManager.get().collectEvent("NotifyMessageContentUrlError",
                            url, getEventProperties(), data.getMessage().getMetadataString(), getEventFlags());
                }

                // The flow completes whether or not the link was opened.
                return NotifyLogicStateEnum.COMPLETED;
            }
            case NOTIFY_MANAGER_REQUEST_DATA: {
                // A data request passes the current message to the receiver found in argument 1
                // and returns no next state.
                final GcmMessageReceiver receiver = MessageBusUtils.getArg(msg, GcmMessageReceiver.class, 1);
                receiver.onReceive(data.getMessage());
                break;
            }
        }

        // Null is returned for open events, data requests, button presses with an empty id,
        // unknown id, non-ACTIVITY landing or out-of-range index, and any unlisted message type.
        return null;
    }

    /**
     * Обработка события скрытия посадочной страницы.
     * @return следующее состояние
     */
    public NotifyLogicStateEnum handleLandingHidden() {
        // Reports ActivityHide, distinct from the ActivityClose sent on an explicit dismiss, so
        // the two ways of leaving a landing can be told apart in events.
        eventManager.get().collectEvent("NotifyMessageDismissed", "ActivityHide",
                getEventProperties(), data.getMessage().getMetadataString(), getEventFlags());
        return NotifyLogicStateEnum.COMPLETED;
    }

    /**
     * Подготовка к работе с посадочной страницей.
     */
    public abstract void prepareLanding();

    /**
     * Получение списка посадочных при работе непосредственно с посадочной страницей.
     *
     * @return список посадочных
     * @throws NotifyGcmMessage.IllegalContentException если содержимое сообщения некорректно
     */
    public abstract Map<String, NotifyGcmMessage.Notification.Landing> getLandings()
            throws NotifyGcmMessage.IllegalContentException;
}
