/*
 * Drives a single pushed notification message through a stage machine whose current stage is
 * stored on the InAppObject itself. Content is downloaded or restored through the
 * NotificationStateStore, shown in the notification bar, and user actions then open a landing (an
 * in-app activity, a deep link, a web link or the main app) or close the message. handleMessage is
 * the entry point from the MessageBus. Most of its cases compute a next stage through execute or a
 * helper and pass it to switchState. Apart from getState defaulting a null stage to INITIAL,
 * switchState is the only place that writes the stage, reports the change, cancels the timeout
 * alarm and releases content. The shared state is notification.state, notification.processed, the
 * store's entries and ttlExpiryReported, and all injected fields must be set before the first
 * message arrives.
 */
package ru.pelraro.lanrabex.storage;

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

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.AppSession;
import ru.pelraro.lanrabex.api.AppSessionProvider;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.SettingsPlugin;
import ru.pelraro.lanrabex.inapp.InAppObject;
import ru.pelraro.lanrabex.state.NotifyStage;
import ru.pelraro.lanrabex.message.NotifyGcmMessage;
import ru.pelraro.lanrabex.message.NotifyGcmMessage.AppStateCondition;
import ru.pelraro.lanrabex.message.NotifyGcmMessage.MessageType;
import ru.pelraro.lanrabex.message.NotifyGcmMessage.Settings;
import ru.pelraro.lanrabex.message.NotifyGcmMessage.Settings.Action;
import ru.pelraro.lanrabex.message.NotifyGcmMessage.Settings.Landing;
import ru.pelraro.lanrabex.message.NotifyGcmMessage.Settings.Landing.LandingScreen;
import ru.pelraro.lanrabex.message.NotifyGcmMessage.Settings.Landing.LandingType;
import ru.pelraro.lanrabex.message.NotifyGcmMessage.Settings.Landing.LandingUrl;
import ru.pelraro.lanrabex.message.NotifyGcmMessage.Settings.Layout;
import ru.pelraro.lanrabex.message.NotifyGcmMessage.Settings.Template;
import ru.pelraro.lanrabex.message.NotifyGcmMessage.ValidationException;
import ru.pelraro.lanrabex.instance.RequestFactory;
import ru.pelraro.lanrabex.storage.content.EntryState;
import ru.pelraro.lanrabex.storage.content.NotificationStateStore;
import ru.pelraro.lanrabex.storage.content.NotificationStateStore.ContentEntry;
import ru.pelraro.lanrabex.ui.activities.ImageAndTextActivity;
import ru.pelraro.lanrabex.ui.content.ContentNotification;
import ru.pelraro.notify.core.api.AlarmManager;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.ui.notifications.NotificationBarManager;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageHandler;

/**
 * Класс для обработки состояний нотификаций
 */
public final class NotifyLogic implements MessageHandler {

    /**
     * Used as the log tag and also passed to MessageBusUtils.getType when reading the type of each
     * incoming bus message.
     */
    private static final String TAG = "NotifyLogic";

    // ссылка на обрабатываемую нотификацию, все дальнейшие взаимодействия происходят в рамках нотификации
    @NonNull
    public final InAppObject notification;

    // ссылка на менеджер контента, все дальнейшие взаимодействия происходят в рамках нотификации
    public NotificationStateStore contentManager;

    /**
     * Resolved on first get(); used to show the content notification and to cancel it by the
     * notification key on TTL expiry and on every user action.
     */
    @Inject
    public Lazy<NotificationBarManager> notificationBarManager;

    @Inject
    public Lazy<EventManager> eventManager;

    /**
     * Schedules and cancels the content-download timeout alarm. Its action is
     * NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS and its extra is "notification_id", which handleMessage
     * compares with this notification's key.
     */
    @Inject
    public Lazy<AlarmManager> alarmManager;

    /**
     * Supplies the feature flags checked here ("notify_keep_activity", "notify_keep_toast",
     * "notify_restore_content"), the content download timeout and the server TTL validation.
     */
    @Inject
    public Lazy<SettingsPlugin> featureConfig;

    /**
     * Runs callback requests from message actions; content downloads and their removal go through
     * the store's own executor instead.
     */
    @Inject
    ActionExecutor actionExecutor;

    @Inject
    RequestFactory requestFactory;

    @Inject
    Context context;

    @Inject
    ApiManager apiManager;

    /**
     * Gives the current app session (foreground flag and state timestamp) that checkAppState
     * compares with the message's required state.
     */
    @Inject
    AppSessionProvider appStateProvider;

    /**
     * Receives NOTIFY_LOGIC_STATE_CHANGED with the notification key after every real stage change
     * in switchState.
     */
    @Inject
    MessageBus messageBus;

    /**
     * Set once the TTL-expiry event has been sent, so repeated TTL checks on this instance report
     * it only once.
     */
    public boolean ttlExpiryReported;

    /**
     * @param notification Обрабатываемая нотификация
     * @param contentManager Менеджер контента
     */
    public NotifyLogic(@NonNull InAppObject notification, @NonNull final NotificationStateStore contentManager) {
        // The @Inject fields are not filled by this constructor; they must be injected before
        // handleMessage or any public method runs, or the first Lazy.get() or executor call fails.
        ttlExpiryReported = false;
        this.notification = notification;
        this.contentManager = contentManager;
    }

    @Override
    public final boolean handleMessage(@NonNull final Message message) {
        // Every case below either returns whether the message was consumed or delegates to the
        // content manager; unknown types return false.
        BusMessageType type = MessageBusUtils.getType(message, TAG);
        switch (type) {
            case NOTIFY_CONTENT_STATE_CHANGED:
                // A content download finished or changed: execute re-evaluates the current stage,
                // and switchState records the result and returns true only if the stage actually
                // changed.
                return switchState(execute(type, message));
            case NOTIFY_MANAGER_REQUEST_DATA: {
                // The callback is the second bus argument (index 1). It gets the message and the
                // bitmap loader only while a landing activity is shown, otherwise two nulls.
                ResultCallback callback = MessageBusUtils.getArg(message, ResultCallback.class, 1);

                if (getState() == NotifyStage.LANDED) {
                    callback.onResult(notification.getMessage(), contentManager.bitmapLoader);
                } else {
                    callback.onResult(null, null);
                }

                return true;
            }
            case NOTIFY_MANAGER_BUTTON_ACTION:
            case NOTIFY_MANAGER_OPEN_ACTION:
            case NOTIFY_MANAGER_DISMISS_ACTION:
            case NOTIFY_MANAGER_URL_CLICK_ACTION: {
                return switchState(execute(type, message));
            }
            case NOTIFY_MANAGER_LANDING_CLOSED: {
                // нотификация, для которой был открыт лендинг, закрылась
                // если включен механизм восстановления тоста,
                // то пытаемся восстановить загруженный контент в уведомление
                if (featureConfig.get().isFeatureEnabled("notify_keep_activity")) {
                    // With activity keeping enabled, closing the landing tries to bring the
                    // content back into the bar through restoreToast(false). This also needs
                    // "notify_keep_toast", otherwise the stage becomes COMPLETED. In any other
                    // stage the message is consumed without change.
                    if (getState() == NotifyStage.LANDED) {
                        return switchState(restoreToast(false));
                    }
                } else {
                    // Without activity keeping, closing the landing ends the message. The guard
                    // keeps an already completed message from reporting a second dismissal.
                    if (getState() != NotifyStage.COMPLETED) {
                        eventManager.get().collectEvent(
                                "NotifyMessageDismissed",
                                "ActivityHide",
                                messageKey(),
                                eventPriority());
                        switchState(NotifyStage.COMPLETED);
                    }
                }

                return true;
            }
            // A landing that failed to render is reported and the message is completed regardless
            // of its current stage.
            case NOTIFY_MANAGER_LANDING_RENDER_FAILED: {
                eventManager.get().collectEvent(
                        "NotifyMessageErrorType",
                        "LandingRenderError",
                        messageKey(),
                        eventPriority());
                switchState(NotifyStage.COMPLETED);
                return true;
            }
            // The user blocked notifications from the bar, so nothing more can be shown and the
            // message is completed.
            case NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER: {
                eventManager.get().collectEvent(
                        "NotifyMessageErrorType",
                        "BlockedByUser",
                        messageKey(),
                        eventPriority());
                switchState(NotifyStage.COMPLETED);
                return true;
            }
            case NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS: {
                // The alarm carries the key of the notification it was set for; only the matching
                // instance handles it, and others return false so the message is not treated as
                // consumed by them.
                Bundle bundle = MessageBusUtils.getArg(message, Bundle.class);
                final String notificationId = bundle.getString("notification_id");
                if (notificationId != null && notificationId.equals(notification.getKey())) {
                    onTimeoutExpired();
                    return true;
                } else {
                    return false;
                }
            }
            // Results, failures and removals of server requests belong to the content downloads,
            // so they are handled entirely by the content manager.
            case SERVER_ACTION_FAILURE:
            case SERVER_ACTION_RESULT:
            case SERVER_ACTION_REMOVED: {
                return contentManager.handleMessage(message);
            }
            default:
                return false;
        }
    }

    /**
     * Текущий стейт нотификации, по умолчанию INITIAL
     */
    @NonNull
    private NotifyStage getState() {
        // A message with no stored stage is treated as new. Writing INITIAL back keeps later
        // comparisons in switchState consistent.
        if (notification.state == null) {
            notification.state = NotifyStage.INITIAL;
        }
        return notification.state;
    }

    /**
     * Ключ сообщения для статистики, строка вычисляется один раз
     */
    private String messageKey() {
        final NotifyGcmMessage message = notification.getMessage();
        // Caches the string form of messageId on the message so every event reuses it. If both
        // fields are null the key is null.
        if (message.messageIdString == null && message.messageId != null) {
            message.messageIdString = message.messageId.toString();
        }
        return message.messageIdString;
    }

    /**
     * Уровень события для статистики
     */
    private int eventPriority() {
        final NotifyGcmMessage message = notification.getMessage();
        // A message priority of exactly 1 maps to event level 5; null or any other value maps to
        // level 1. For example, priority 2 gives 1.
        return message.priority != null && message.priority.intValue() == 1 ? 5 : 1;
    }

    /**
     * Обработчик для события истечения таймаута загрузки контента
     */
    public final void onTimeoutExpired() {
        // Either reschedules the alarm and returns, or breaks out once the full timeout has
        // passed; the loop only repeats if the computed alarm delay comes out negative.
        while (true) {
            // проверяем, что нотификация ждет контент
            if (getState() != NotifyStage.WAITING_FOR_CONTENT) {
                FileLog.e(TAG, "handleNotificationTimeoutExpired called when state not WAITING_FOR_CONTENT (%s)",
                        getState());
                return;
            }

            // проверяем, что прошло время ожидания
            final long diff = System.currentTimeMillis() - notification.getTimestamp();
            final int timeout = featureConfig.get().getContentDownloadTimeout();
            FileLog.v(TAG, "Handle notification timeout expired on %s. Diff: %d. Timeout: %d", notification.getKey(), diff, timeout);
            // The timeout is measured from the notification timestamp. For example, a 30000 ms
            // timeout and a 31000 ms age break out of the loop and cancel the downloads.
            if (diff >= timeout) {
                break;
            }

            // ставим новый таймер ожидания,
            // таймер должен срабатывать после общего таймаута
            final long alarmTimeout = featureConfig.get().getContentDownloadTimeout()
                    - (System.currentTimeMillis() - notification.getTimestamp()) + 1000L;
            // Example: timeout 30000 ms and age 12000 ms give 30000 - 12000 + 1000 = 19000 ms. The
            // extra second makes the alarm fire after the deadline, so the next check passes the
            // diff test.
            FileLog.v(TAG, "Schedule alarm on %s with timeout %d ms", notification.getKey(), alarmTimeout);
            // Time is read again here rather than reusing diff. A negative delay means the
            // deadline passed meanwhile and the loop checks again.
            if (alarmTimeout >= 0L) {
                alarmManager.get().createBuilder()
                        .setAction(BusMessageType.NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS.name())
                        .putExtra("notification_id", notification.getKey())
                        .setTimeout(alarmTimeout)
                        .setUp();
                return;
            }
        }

        // контент не загрузился за отведенное время,
        // отменяем все запросы
        eventManager.get().collectEvent(
                "NotifyMessageContentDownloadTimeoutExpired",
                getState(),
                messageKey(),
                eventPriority());
        // Removes each entry's pending request from the store's executor; entries with an empty
        // requestId never started a download. This method does not change the stage itself.
        final NotificationStateStore store = contentManager;
        FileLog.v("NotifyContentManager", "Force content data ready on %s. Remove all request from ActionExecutor",
                store.notification.getKey());
        for (Map.Entry<String, ContentEntry> entry : store.entries.entrySet()) {
            final String requestId = entry.getValue().requestId;
            if (!TextUtils.isEmpty(requestId)) {
                store.actionExecutor.remove(requestId);
            }
        }
    }

    /**
     * Проверяет, что весь контент есть в кеше, и подставляет найденные данные
     * @return true - если весь контент доступен
     */
    private boolean isContentRestored() {
        // Checks every content entry; an empty entry map counts as fully restored. Entries already
        // READY or in any other state are not looked up again.
        for (Map.Entry<String, ContentEntry> entry : contentManager.entries.entrySet()) {
            switch (entry.getValue().state) {
                case INITIAL:
                case DOWNLOADING: {
                    final InputStream stream = contentManager.contentStorage.get().getStream(entry.getKey());
                    // Returns on the first missing stream, but entries handled before it stay
                    // READY with their streams attached, so a later call only looks up the rest.
                    if (stream == null) {
                        return false;
                    }
                    // The stream opened from content storage is kept on the entry and closed by
                    // switchState when the message reaches COMPLETED.
                    entry.getValue().stream = stream;
                    entry.getValue().state = EntryState.READY;
                    break;
                }
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Попытка восстановления контента в нотификацию
     * @return Стейт уведомления после восстановления
     */
    @NonNull
    public final NotifyStage restoreContent() {
        // проверяем, что мы уже имеем загруженные данные
        boolean allContentLoaded = isContentRestored();
        // Missing content ends in one of two ways. With "notify_restore_content" disabled the
        // message completes with ContentCacheError. With it enabled it returns INITIAL, and
        // switchState then posts a new execute that starts the downloads again.
        if (!allContentLoaded) {
            FileLog.d(TAG, "No content found to restore notification %s", notification.getKey());
            if (!featureConfig.get().isFeatureEnabled("notify_restore_content")) {
                eventManager.get().collectEvent(
                        "NotifyMessageErrorType",
                        "ContentCacheError",
                        messageKey(),
                        eventPriority());
                return NotifyStage.COMPLETED;
            } else {
                eventManager.get().collectEvent(
                        "NotifyMessageRestoreStarted",
                        "Content",
                        messageKey(),
                        eventPriority());
                // Restoring only works from another stage: switchState ignores INITIAL when the
                // stage is already INITIAL, so no re-execute is posted in that case.
                return NotifyStage.INITIAL;
            }
        } else {
            try {
                // проверяем, подходит ли состояние приложения для показа
                AppSession session = appStateProvider.getSession();
                // A ValidationException from missing settings or a null required state lands in
                // the catch below and completes the message as ToastBuildError.
                final AppStateCheckResult checkResult = checkAppState(session);
                if (checkResult != AppStateCheckResult.OK) {
                    eventManager.get().collectEvent(
                            "NotifyMessageRejected",
                            checkResult.toString(),
                            messageKey(),
                            eventPriority());
                    return NotifyStage.COMPLETED;
                }

                // создаем локальное уведомление
                final boolean keepExpired = isTtlExpired() && isKeptOnExpiry();
                // The last constructor argument is true when the message is TTL-expired but kept
                // on expiry, or when it was already shown once (processed), which happens on a
                // restore.
                notificationBarManager.get().show(new ContentNotification(context, contentManager.bitmapLoader,
                        notification.getMessage(), keepExpired || notification.processed));

                // ставим флаг, что нотификация была показана
                notification.processed = true;

                // переводим нотификацию в стейт NOTIFIED
                return NotifyStage.NOTIFIED;
            } catch (Throwable e) {
                // логируем, не смогли создать уведомление
                eventManager.get().collectEvent(
                        "NotifyMessageErrorType",
                        "ToastBuildError",
                        messageKey(),
                        eventPriority());
                return NotifyStage.COMPLETED;
            }
        }
    }

    /**
     * Сверяет состояние приложения с требуемым в сообщении
     */
    @NonNull
    private AppStateCheckResult checkAppState(@NonNull AppSession session) throws ValidationException {
        // Checks only the foreground flag for BACKGROUND and FOREGROUND, then the required time in
        // that state. ANY returns OK at once and skips the time check.
        final Settings settings = requireSettings(notification.getMessage());
        if (settings.requiredAppState == null) {
            throw new ValidationException("required_application_state (AppStateCondition) cannot be null!");
        }
        final AppStateCondition requiredState = settings.requiredAppState;
        FileLog.v(TAG, "App state is foreground: %s, required state: %s", session.foreground, requiredState);
        switch (requiredState) {
            case BACKGROUND:
                if (session.foreground) {
                    return AppStateCheckResult.REQUIRED_BACKGROUND;
                }
                break;
            case FOREGROUND:
                if (!session.foreground) {
                    return AppStateCheckResult.REQUIRED_FOREGROUND;
                }
                break;
            // Other enum values give UNKNOWN, which restoreContent reports as a rejection like the
            // other non-OK results.
            case ANY:
                return AppStateCheckResult.OK;
            default:
                return AppStateCheckResult.UNKNOWN;
        }

        final Long requiredTime = settings.requiredStateTime;
        FileLog.v(TAG, "App state time: %d, required state time: %d", stateDurationMillis(session), requiredTime);
        if (requiredTime != null) {
            // The app must have been in the state strictly longer than required. For example, a
            // required 5000 ms and an actual 5000 ms fail, while 5001 ms passes.
            if (stateDurationMillis(session) <= requiredTime) {
                return requiredState == AppStateCondition.BACKGROUND
                        ? AppStateCheckResult.BACKGROUND_TIME_INVALID
                        : AppStateCheckResult.FOREGROUND_TIME_INVALID;
            }
            return AppStateCheckResult.OK;
        }
        return AppStateCheckResult.OK;
    }

    /**
     * Время нахождения приложения в текущем состоянии, в миллисекундах
     */
    private static long stateDurationMillis(@NonNull AppSession session) {
        // stateTimestamp is compared with System.nanoTime, so it must come from the same clock.
        // Example: 2,500,000,000 ns gives 2500 ms after the division.
        final long diff = System.nanoTime() - session.stateTimestamp;
        if (diff < 0L) {
            throw new IllegalArgumentException("Diff can't be less than zero");
        }
        return diff / 1000000L;
    }

    /**
     * Проверяет флаг необходимости держать показанным уведомление
     * @return true - если уведомление следует держать показанным
     */
    public final boolean isKeptOnExpiry() {
        try {
            final Settings settings = requireSettings(notification.getMessage());
            // Only a value of exactly 1 keeps the expired notification shown; null or any other
            // value does not, and neither does a message whose settings fail validation.
            return settings.keepOnExpiry != null && settings.keepOnExpiry == 1;
        } catch (ValidationException ex) {
            FileLog.e(TAG, ex, "Notification %s not contains notification information",
                    notification.getKey());
            return false;
        }
    }

    /**
     * Настройки уведомления из сообщения
     */
    @NonNull
    private static Settings requireSettings(@NonNull NotifyGcmMessage message) throws ValidationException {
        // Settings are used only for messages of type NOTIFICATION that carry a non-null settings
        // object; anything else throws ValidationException.
        if (message.type != MessageType.NOTIFICATION) {
            throw new ValidationException("No notification for type " + message.type);
        }
        if (message.settings == null) {
            FileLog.e("NotifyGcmMessage", "Notification must be set");
            throw new ValidationException("Alias must be set");
        }
        return message.settings;
    }

    /**
     * Проверяет, истек ли TTL сообщения
     */
    private boolean isTtlExpired() {
        final NotifyGcmMessage message = notification.getMessage();
        // A message without ttl never expires. Otherwise the feature config decides from the
        // server timestamp and the ttl, and false from validateServerTTL means expired.
        return message.ttl != null
                && !featureConfig.get().validateServerTTL(message.serverTimestamp, message.ttl.longValue());
    }

    /**
     * Проверка TTL с отправкой статистики и скрытием уведомления
     * @return true - если нотификацию следует завершить
     */
    private boolean checkTtlExpired() {
        if (!isTtlExpired()) {
            return false;
        }
        FileLog.d(TAG, "Notification has been expired by ttl when show notification");
        // The event is sent at most once per instance, even though execute and the open action may
        // call this check many times.
        if (!ttlExpiryReported) {
            eventManager.get().collectEvent(
                    "NotifyMessageExpiredTtl",
                    getState(),
                    messageKey(),
                    eventPriority());
            ttlExpiryReported = true;
        }
        // A kept notification is reported but stays visible, and the caller continues as if it had
        // not expired.
        if (isKeptOnExpiry()) {
            return false;
        }
        notificationBarManager.get().cancel(notification.getKey());
        return true;
    }

    /**
     * Попытка восстановить уведомление после тоста или лендинга
     * @param toast true - если восстанавливается тост
     */
    @NonNull
    private NotifyStage restoreToast(boolean toast) {
        // The toast flag only picks the event label ("Toast" or "Activity"); the restore itself
        // always goes through restoreContent.
        if (featureConfig.get().isFeatureEnabled("notify_keep_toast")) {
            FileLog.v(TAG, "Try restore toast notification (toast: %s)", toast);
            eventManager.get().collectEvent(
                    "NotifyMessageRestoreStarted",
                    toast ? "Toast" : "Activity",
                    messageKey(),
                    eventPriority());
            return restoreContent();
        }
        FileLog.d(TAG, "Toast restore is disabled (drop notification)");
        return NotifyStage.COMPLETED;
    }

    /**
     * Выполнение текущего сценария, в зависимости от стейта нотификации
     * @param type Тип сообщения
     * @param message Сообщение, которое привело к текущему стейту
     * @return Стейт нотификации после выполнения
     */
    @NonNull
    private NotifyStage execute(@Nullable BusMessageType type, @Nullable final Message message) {
        // Every active stage except NOTIFIED, LANDED and COMPLETED checks the TTL first, so an
        // expired message completes before any download or show. COMPLETED is terminal and returns
        // itself.
        switch (getState()) {
            case INITIAL: {
                if (checkTtlExpired()) {
                    return NotifyStage.COMPLETED;
                }
                return downloadContent();
            }
            case WAITING_FOR_CONTENT: {
                if (checkTtlExpired()) {
                    return NotifyStage.COMPLETED;
                }
                // A null message comes from the runnable that switchState posts after a return to
                // INITIAL, or from a direct call, and it restarts the downloads. A real content
                // event instead checks whether all content is ready.
                if (message == null) {
                    return downloadContent();
                }
                // пришло событие загрузки, проверяем, весь ли контент доступен
                if (isContentRestored()) {
                    return restoreContent();
                }
                // Some content is still missing, so the stage stays and switchState reports no
                // change.
                return getState();
            }
            case NO_TRANSITION: {
                if (checkTtlExpired()) {
                    return NotifyStage.COMPLETED;
                }
                return getState();
            }
            case NO_CONTENT: {
                if (checkTtlExpired()) {
                    return NotifyStage.COMPLETED;
                }
                return restoreContent();
            }
            // In NOTIFIED and LANDED a bus message is treated as a user action. A null message
            // means a re-run, which tries to restore the content into the bar.
            case NOTIFIED: {
                if (message != null) {
                    return handleActionMessage(type, message);
                }
                return restoreToast(true);
            }
            case LANDED: {
                if (message != null) {
                    return handleActionMessage(type, message);
                }
                return restoreToast(false);
            }
            case COMPLETED: {
                return getState();
            }
            default:
                throw new IllegalArgumentException("State is not supported " + getState());
        }
    }

    /**
     * Запуск загрузки контента, если его еще нет в кеше
     *
     * @return Следующий стейт уведомления
     */
    @NonNull
    public final NotifyStage downloadContent() {
        // проверяем, что мы уже имеем загруженные данные
        if (isContentRestored()) {
            return restoreContent();
        }

        // пытаемся скачать контент
        try {
            final NotificationStateStore store = contentManager;
            for (Map.Entry<String, ContentEntry> entry : store.entries.entrySet()) {
                // Only entries still INITIAL get a request. Entries already DOWNLOADING keep their
                // request, so calling this twice does not start duplicate downloads. The request
                // id is stored so onTimeoutExpired can remove it.
                if (entry.getValue().state == EntryState.INITIAL) {
                    entry.getValue().requestId = store.actionExecutor.execute(
                            store.requestFactory.createContentRequest(entry.getKey(), store.notification.getKey()),
                            store.settings.get().getContentDownloadTimeout());
                    entry.getValue().state = EntryState.DOWNLOADING;
                }
            }

            // переводим нотификацию в режим загрузки контента
            return NotifyStage.WAITING_FOR_CONTENT;
        } catch (Throwable e) {
            // Any failure while building or starting a request, such as bad content keys,
            // completes the message as ContentFormatError.
            FileLog.e(TAG, "Failed to download content", e);
            eventManager.get().collectEvent(
                    "NotifyMessageErrorType",
                    "ContentFormatError",
                    messageKey(),
                    eventPriority());
            return NotifyStage.COMPLETED;
        }
    }

    /**
     * Обработка события перехода между стейтами
     * <p>
     * В случае если новый стейт не является тем же что и старый - действия в зависимости от стейта
     *
     * @param newState Следующий стейт нотификации
     * @return true - если стейт изменился
     */
    public final boolean switchState(@NonNull final NotifyStage newState) {
        // если стейт не изменился, то дальнейшие действия не нужны
        if (newState == getState()) {
            // An unchanged stage sends no event, touches no alarm and posts nothing, and the
            // caller sees false.
            return false;
        }
        final NotifyStage oldState = getState();
        // The new stage is stored before the side effects below, so code they reach already sees
        // the new stage.
        notification.state = newState;
        FileLog.d(TAG, "Switch from %s to %s", oldState, newState);

        // сообщаем, что сменился стейт сообщения
        eventManager.get().collectEvent(
                "NotifyMessageStateChanged",
                newState.toString(),
                messageKey(),
                eventPriority());

        // Once the content is shown or the message is finished, the content timeout alarm for this
        // key is cancelled.
        if (newState == NotifyStage.COMPLETED || newState == NotifyStage.NOTIFIED) {
            // таймер ожидания контента больше не нужен
            alarmManager.get().createBuilder()
                    .setAction(BusMessageType.NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS.name())
                    .putExtra("notification_id", notification.getKey())
                    .cancel();
        }

        // если стейт завершающий, освобождаем ресурсы контента
        if (newState == NotifyStage.COMPLETED) {
            // Releases each entry's cached content and closes its stream. A close failure is only
            // logged, so the remaining entries are still released.
            final NotificationStateStore store = contentManager;
            FileLog.d("NotifyContentManager", "Release content data");
            for (Map.Entry<String, ContentEntry> entry : store.entries.entrySet()) {
                // кеш контента создается при первом обращении
                store.getContentCache().remove(entry.getKey());
                if (entry.getValue().stream != null) {
                    try {
                        entry.getValue().stream.close();
                    } catch (IOException e) {
                        FileLog.e("NotifyContentManager", e, "Failed to release resource for key: %s",
                                entry.getKey());
                    }
                }
            }
        }

        // A return to INITIAL from any other stage (as from restoreContent) hands a re-run to the
        // dispatcher. The re-run calls execute with no message, which checks the TTL and starts
        // downloadContent.
        if (oldState != NotifyStage.INITIAL && newState == NotifyStage.INITIAL) {
            apiManager.getDispatcher().post(new Runnable() {
                @Override
                public final void run() {
                    switchState(execute(null, null));
                }
            });
        }

        // Every real stage change is broadcast with the notification key so other bus handlers can
        // react.
        messageBus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_LOGIC_STATE_CHANGED, notification.getKey()));
        return true;
    }

    /**
     * A null action type fails validation before the action is dispatched.
     */
    @NonNull
    private static Action.ActionType actionType(@NonNull Action action) throws ValidationException {
        if (action.type == null) {
            throw new ValidationException("ActionType cannot be null!");
        }
        return action.type;
    }

    /**
     * Runs the side-effect actions of a button, open, dismiss or close. EVENT sends an analytics
     * event with the action's name and value, and CALLBACK fires a request to the action's name.
     * An empty array does nothing, and the returned stage is the current one.
     */
    private NotifyStage processNonVisualActions(@NonNull Action[] actions) throws ValidationException {
        FileLog.v(TAG, "Process non visualized actions (count = %d)", actions.length);
        for (Action action : actions) {
            switch (actionType(action)) {
                case EVENT: {
                    eventManager.get().collectEvent(
                            NotifyGcmMessage.requireNonEmpty(action.name, "Name"),
                            action.value,
                            messageKey(),
                            eventPriority());
                    break;
                }
                case CALLBACK: {
                    try {
                        // A failing callback request is reported as ContentFormatError and logged,
                        // and the following actions still run.
                        actionExecutor.execute(requestFactory.createCallbackRequest(
                                NotifyGcmMessage.requireNonEmpty(action.name, "Name")));
                    } catch (Throwable e) {
                        eventManager.get().collectEvent(
                                "NotifyMessageErrorType",
                                "ContentFormatError",
                                messageKey(),
                                eventPriority());
                        FileLog.e(TAG, e, "failed to execute callback url: %s",
                                NotifyGcmMessage.requireNonEmpty(action.name, "Name"));
                    }
                    break;
                }
                default:
                    // Any other action type stops the remaining actions with an
                    // IllegalArgumentException.
                    throw new IllegalArgumentException("Type is not supported: " + actionType(action));
            }
        }
        return getState();
    }

    @NonNull
    private static LandingType landingType(@NonNull Landing landing) throws ValidationException {
        if (landing.type == null) {
            throw new ValidationException("Type cannot be null!");
        }
        return landing.type;
    }

    /**
     * For ACTIVITY landings the screen must be present; for other types the screen is returned as
     * is and may be null.
     */
    @NonNull
    private static LandingScreen getScreen(@NonNull Landing landing) throws ValidationException {
        return landing.type == LandingType.ACTIVITY
                ? NotifyGcmMessage.requireObject(landing.screen, "Activity") : landing.screen;
    }

    /**
     * Поиск лендинга по имени в словаре лендингов сообщения
     */
    @NonNull
    private static Landing findLanding(@NonNull Settings settings, String landingName) throws ValidationException {
        // Both a missing landing map and an empty name fail validation, so callers never get a
        // null landing.
        final Map<String, Landing> landingMap = NotifyGcmMessage.requireObject(settings.landingMap, "LandingMap");
        if (landingMap == null || TextUtils.isEmpty(landingName)) {
            FileLog.e("ERROR", "%s - %s", landingName, landingMap);
            throw new ValidationException("Landing must be configured");
        }

        Landing landing;
        // The names DISMISS and OPEN_MAIN, in any letter case, map to built-in landings and never
        // reach the dictionary. For example, "dismiss" gives the built-in dismiss landing even if
        // the map has its own entry with that name.
        if (LandingType.DISMISS.name().equalsIgnoreCase(landingName)) {
            landing = NotifyGcmMessage.getDismissLanding();
        } else if (LandingType.OPEN_MAIN.name().equalsIgnoreCase(landingName)) {
            landing = NotifyGcmMessage.getOpenMainLanding();
        } else {
            landing = landingMap.get(landingName);
            if (landing == null) {
                throw new ValidationException("Landing not found in dictionary");
            }
        }
        return landing;
    }

    /**
     * Можно ли обрабатывать переходы в текущем стейте
     */
    private boolean canProcessLanding() {
        // Landings and URLs may be opened only while the content is shown in the bar (NOTIFIED) or
        // on a landing activity (LANDED).
        switch (getState()) {
            case INITIAL:
            case WAITING_FOR_CONTENT:
            case NO_TRANSITION:
            case NO_CONTENT:
            case COMPLETED:
                return false;
            case NOTIFIED:
            case LANDED:
                return true;
            default:
                throw new IllegalArgumentException("State is not supported: " + getState());
        }
    }

    /**
     * Отправка статистики о закрытии уведомления
     */
    private void reportDismissed() {
        // The dismissal label follows where the user was: "Toast" for the bar, "ActivityClose" for
        // a landing activity. Earlier stages and COMPLETED send nothing.
        switch (getState()) {
            case INITIAL:
            case WAITING_FOR_CONTENT:
            case NO_TRANSITION:
            case NO_CONTENT:
            case COMPLETED: {
                // ничего не делаем
                break;
            }
            case NOTIFIED: {
                eventManager.get().collectEvent(
                        "NotifyMessageDismissed",
                        "Toast",
                        messageKey(),
                        eventPriority());
                break;
            }
            case LANDED: {
                eventManager.get().collectEvent(
                        "NotifyMessageDismissed",
                        "ActivityClose",
                        messageKey(),
                        eventPriority());
                break;
            }
            default: {
                FileLog.e(TAG, "State is not supported: " + getState());
                throw new IllegalArgumentException("State is not supported");
            }
        }
    }

    /**
     * Переход на лендинг и выполнение связанных с ним действий
     * @param settings Настройки уведомления
     * @param landingName Имя лендинга
     * @param actions Действия, выполняемые при смене стейта
     * @return Следующий стейт нотификации
     */
    @NonNull
    private NotifyStage processLanding(@NonNull Settings settings, String landingName,
                                       Action[] actions) throws ValidationException {
        // The landing is looked up and its name validated before the stage check, so a bad name
        // throws even in a stage that cannot process landings.
        final Landing landing = findLanding(settings, landingName);
        final String landingId = NotifyGcmMessage.requireNonEmpty(landingName, "Landing");

        NotifyStage nextState;
        if (!canProcessLanding()) {
            nextState = getState();
        } else {
            // Only ACTIVITY and NONE can lead to LANDED (ACTIVITY only if it starts). Deep links,
            // web links, the main app and DISMISS all end in COMPLETED.
            switch (landingType(landing)) {
                case ACTIVITY: {
                    nextState = openLandingActivity(landing, landingId);
                    break;
                }
                case NONE: {
                    nextState = NotifyStage.LANDED;
                    break;
                }
                case DEEPLINK: {
                    nextState = openDeepLink(landing);
                    break;
                }
                case WEBLINK: {
                    nextState = openWebLink(landing);
                    break;
                }
                case DISMISS: {
                    reportDismissed();
                    nextState = NotifyStage.COMPLETED;
                    break;
                }
                case OPEN_MAIN: {
                    nextState = openMainActivity();
                    break;
                }
                default:
                    throw new IllegalArgumentException("Type is not supported: " + landingType(landing));
            }
        }

        // Actions run only when the landing changes the stage. For example, NONE from NOTIFIED
        // runs them (NOTIFIED to LANDED), but NONE from LANDED does not. A null actions array
        // falls back to NotifyGcmMessage.getActions().
        if (nextState != getState()) {
            processNonVisualActions(actions == null ? NotifyGcmMessage.getActions() : actions);
        }
        return nextState;
    }

    /**
     * метод для обработки действий пользователя
     */
    @NonNull
    private NotifyStage handleActionMessage(@Nullable BusMessageType type, @Nullable final Message message) {
        try {
            // User actions count only while the content is shown; in any other stage the message
            // is ignored and the stage kept.
            if (message != null && (getState() == NotifyStage.NOTIFIED || getState() == NotifyStage.LANDED)) {
                // Each case first cancels the bar notification by key. The inner stage switches
                // repeat the outer check, so only their NOTIFIED and LANDED branches do real work.
                switch (type) {
                    case NOTIFY_MANAGER_BUTTON_ACTION: {
                        // нажатие на кнопку
                        final Bundle bundle = MessageBusUtils.getArg(message, Bundle.class);

                        // убираем уведомление из шторки
                        notificationBarManager.get().cancel(notification.getKey());

                        switch (getState()) {
                            case INITIAL:
                            case WAITING_FOR_CONTENT:
                            case NO_TRANSITION:
                            case NO_CONTENT:
                            case COMPLETED: {
                                return getState();
                            }
                            case NOTIFIED: {
                                // кнопка тоста
                                final Settings settings = requireSettings(notification.getMessage());
                                final Layout layout = NotifyGcmMessage.requireObject(settings.toastLayout, "Toast");
                                // The pressed button arrives as "button_index", default -1. It
                                // must fall inside the layout's buttons, or the fallback templates
                                // when these are null. For example, index 2 with two buttons keeps
                                // the stage.
                                int index = bundle.getInt("button_index", -1);
                                if (index >= 0 && index < (layout.buttons == null ? NotifyGcmMessage.getTemplates() : layout.buttons).length) {
                                    final Template button = (layout.buttons == null ? NotifyGcmMessage.getTemplates() : layout.buttons)[index];
                                    return processLanding(settings, button.landingName, button.actions);
                                } else {
                                    return getState();
                                }
                            }
                            case LANDED: {
                                // кнопка на активити лендинга
                                final Settings settings = requireSettings(notification.getMessage());
                                // "activity_id" is the id openLandingActivity put on the intent,
                                // so a landing button is resolved against the landing it was shown
                                // for; non-activity landings are ignored.
                                final String activityId = bundle.getString("activity_id");
                                if (TextUtils.isEmpty(activityId)) {
                                    return getState();
                                }
                                final Landing currentLanding = findLanding(settings, activityId);
                                if (landingType(currentLanding) != LandingType.ACTIVITY) {
                                    return getState();
                                }
                                final LandingScreen activity = getScreen(currentLanding);
                                int index = bundle.getInt("button_index", -1);
                                if (index >= 0 && index < (activity.buttons == null ? NotifyGcmMessage.getTemplates() : activity.buttons).length) {
                                    final Template button = (activity.buttons == null ? NotifyGcmMessage.getTemplates() : activity.buttons)[index];
                                    return processLanding(settings, button.landingName, button.actions);
                                } else {
                                    return getState();
                                }
                            }
                            default: {
                                throw new IllegalArgumentException("State is not supported: " + getState());
                            }
                        }
                    }
                    case NOTIFY_MANAGER_OPEN_ACTION: {
                        // нажатие по тексту/изображению
                        final Bundle bundle = MessageBusUtils.getArg(message, Bundle.class);

                        // убираем уведомление из шторки
                        notificationBarManager.get().cancel(notification.getKey());

                        // Tapping the content checks the TTL after the notification was already
                        // removed from the bar. An expired message completes instead of opening
                        // its landing.
                        if (checkTtlExpired()) {
                            return NotifyStage.COMPLETED;
                        }

                        switch (getState()) {
                            case INITIAL:
                            case WAITING_FOR_CONTENT:
                            case NO_TRANSITION:
                            case NO_CONTENT:
                            case COMPLETED: {
                                return getState();
                            }
                            case NOTIFIED: {
                                // переход на лендинг тоста
                                final Settings settings = requireSettings(notification.getMessage());
                                final Layout layout = NotifyGcmMessage.requireObject(settings.toastLayout, "Toast");
                                // A tap on the toast opens the toast layout's own landing, with
                                // its open actions run if the stage changes.
                                return processLanding(settings, layout.landingName, layout.openActions);
                            }
                            case LANDED: {
                                // для активити выполняем действия открытия
                                final Settings settings = requireSettings(notification.getMessage());
                                final String landingId = bundle.getString("activity_id");
                                if (!TextUtils.isEmpty(landingId)) {
                                    final Landing currentLanding = findLanding(settings, landingId);
                                    if (landingType(currentLanding) == LandingType.ACTIVITY) {
                                        final LandingScreen activity = getScreen(currentLanding);
                                        // On a landing activity a tap only runs the screen's open
                                        // actions and keeps the stage LANDED.
                                        processNonVisualActions(activity.openActions == null
                                                ? NotifyGcmMessage.getActions() : activity.openActions);
                                    }
                                }
                                return getState();
                            }
                            default: {
                                // не поддерживаем данную операцию
                                throw new IllegalArgumentException("State is not supported: " + getState());
                            }
                        }
                    }
                    // A dismissal always ends in COMPLETED, whatever the stage. Before that it
                    // reports the dismissal and runs the dismiss or close actions of whatever was
                    // shown.
                    case NOTIFY_MANAGER_DISMISS_ACTION: {
                        // нажатие на крестик
                        // закрываем уведомление независимо от стейта
                        final Bundle bundle = MessageBusUtils.getArg(message, Bundle.class);

                        // убираем его из шторки
                        notificationBarManager.get().cancel(notification.getKey());

                        switch (getState()) {
                            case INITIAL:
                            case WAITING_FOR_CONTENT:
                            case NO_TRANSITION:
                            case NO_CONTENT:
                            case COMPLETED: {
                                break;
                            }
                            case NOTIFIED: {
                                final Settings settings = requireSettings(notification.getMessage());
                                final Layout toastLayout = NotifyGcmMessage.requireObject(settings.toastLayout, "Toast");
                                eventManager.get().collectEvent(
                                        "NotifyMessageDismissed",
                                        "Toast",
                                        messageKey(),
                                        eventPriority());
                                processNonVisualActions(toastLayout.dismissActions == null
                                        ? NotifyGcmMessage.getActions() : toastLayout.dismissActions);
                                break;
                            }
                            case LANDED: {
                                final Settings settings = requireSettings(notification.getMessage());
                                final String activityId = bundle.getString("activity_id");
                                if (!TextUtils.isEmpty(activityId)) {
                                    final Landing currentLanding = findLanding(settings, activityId);
                                    if (landingType(currentLanding) == LandingType.ACTIVITY) {
                                        final LandingScreen activity = getScreen(currentLanding);
                                        eventManager.get().collectEvent(
                                                "NotifyMessageDismissed",
                                                "ActivityClose",
                                                messageKey(),
                                                eventPriority());
                                        processNonVisualActions(activity.closeActions == null
                                                ? NotifyGcmMessage.getActions() : activity.closeActions);

                                        // при закрытии активити может потребоваться открыть приложение
                                        final Landing closeLanding = findLanding(settings, activity.closeLandingName);
                                        // Closing a landing activity whose close landing is
                                        // OPEN_MAIN also starts the main app. The stage returned
                                        // by openMainActivity is not used, since the case returns
                                        // COMPLETED anyway.
                                        if (landingType(closeLanding) == LandingType.OPEN_MAIN) {
                                            openMainActivity();
                                        }
                                    }
                                }
                                break;
                            }
                            default: {
                                // не поддерживаем данную операцию
                                throw new IllegalArgumentException("State is not supported: " + getState());
                            }
                        }
                        return NotifyStage.COMPLETED;
                    }
                    case NOTIFY_MANAGER_URL_CLICK_ACTION: {
                        // открыть URL без перехода на лендинг
                        MessageBusUtils.getArg(message, Bundle.class, 0);
                        // The URL is the second bus argument; the first argument, a Bundle, is
                        // read but not used.
                        String link = MessageBusUtils.getArg(message, String.class, 1);

                        notificationBarManager.get().cancel(notification.getKey());
                        switch (getState()) {
                            case INITIAL:
                            case WAITING_FOR_CONTENT:
                            case NO_TRANSITION:
                            case NO_CONTENT:
                            case NOTIFIED:
                            case COMPLETED: {
                                return getState();
                            }
                            case LANDED: {
                                // Links inside the content are opened only from a landing
                                // activity. In any other stage the notification is still cancelled
                                // but the stage is kept.
                                return openUrl(link);
                            }
                            default: {
                                throw new IllegalArgumentException("State is not supported: " + getState());
                            }
                        }
                    }
                    // A data request routed here, and any other type, never changes the stage.
                    case NOTIFY_MANAGER_REQUEST_DATA:
                    default:
                        return getState();
                }
            }
            return getState();
        } catch (ValidationException ex) {
            // Invalid message settings reaching a user action are rethrown unchecked to the bus
            // caller, and the stage is left as it was.
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Opens the link in any app that handles ACTION_VIEW and completes the message. A failure is
     * only reported and logged, with the link as the event value.
     */
    @NonNull
    private NotifyStage openUrl(@NonNull final String link) {
        if (!canProcessLanding()) {
            return getState();
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);

            eventManager.get().collectEvent(
                    "NotifyMessageContentUrlClicked",
                    link,
                    messageKey(),
                    eventPriority());
        } catch (Throwable e) {
            FileLog.e(TAG, "Failed to open web link", e);
            eventManager.get().collectEvent(
                    "NotifyMessageContentUrlError",
                    link,
                    messageKey(),
                    eventPriority());
        }
        // The stage is COMPLETED after both success and failure, but stays unchanged when the
        // stage check above fails.
        return NotifyStage.COMPLETED;
    }

    /**
     * Starts the app's own launch activity as a new task and always returns COMPLETED, whether or
     * not it started.
     */
    @NonNull
    private NotifyStage openMainActivity() {
        boolean error = false;
        try {
            // запускаем главную активити
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);

                eventManager.get().collectEvent(
                        "NotifyMessageLandingOpened",
                        LandingType.OPEN_MAIN,
                        messageKey(),
                        eventPriority());
            } else {
                error = true;
                FileLog.e(TAG, "Failed to find main activity");
            }
        } catch (Throwable e) {
            error = true;
            FileLog.e(TAG, "Failed to start main activity", e);
        } finally {
            // Both a missing launch intent and an exception set error, so exactly one
            // MainActivityError event is sent in either failure case.
            if (error) {
                eventManager.get().collectEvent(
                        "NotifyMessageErrorType",
                        "MainActivityError",
                        messageKey(),
                        eventPriority());
            }
        }
        return NotifyStage.COMPLETED;
    }

    /**
     * Checks the type and a non-empty URL before opening it. Every failure is caught and reported
     * as WebLinkError, and the message completes in every case.
     */
    @NonNull
    private NotifyStage openWebLink(@NonNull final Landing landing) {
        try {
            if (landing.type != LandingType.WEBLINK) {
                throw new ValidationException("No link for type " + landing.type);
            } else {
                // открываем ссылку
                final LandingUrl landingUrl = NotifyGcmMessage.requireObject(landing.webLink, "WebLink");
                final String link = NotifyGcmMessage.requireNonEmpty(landingUrl.url, "LinkUrl");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);

                eventManager.get().collectEvent(
                        "NotifyMessageLandingOpened",
                        landingType(landing),
                        messageKey(),
                        eventPriority());
            }
        } catch (Throwable ex) {
            FileLog.e(TAG, "Failed to open web link", ex);
            eventManager.get().collectEvent(
                    "NotifyMessageErrorType",
                    "WebLinkError",
                    messageKey(),
                    eventPriority());
        }
        return NotifyStage.COMPLETED;
    }

    /**
     * Открытие Deeplink
     * @param landing Лендинг для открытия
     * @return Следующий стейт нотификации
     */
    @NonNull
    private NotifyStage openDeepLink(@NonNull final Landing landing) {
        // Prefers an activity from this app's own package that handles the URI, started by
        // explicit class, and otherwise falls back to the plain ACTION_VIEW intent. It returns
        // COMPLETED in every case.
        try {
            if (landing.type != LandingType.DEEPLINK) {
                throw new ValidationException("No link for type " + landing.type);
            }
            final LandingUrl landingUrl = NotifyGcmMessage.requireObject(landing.deepLink, "Link");
            Uri uri = Uri.parse(NotifyGcmMessage.requireNonEmpty(landingUrl.url, "LinkUrl"));

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            // оставляем только активити из собственного пакета
            List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, 0);
            // Only resolved activities whose package equals this app's package are kept, so the
            // explicit launch below never targets another app.
            List<ActivityInfo> activities = new ArrayList<>(resolveInfos.size());
            for (ResolveInfo resolveInfo : resolveInfos) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                if (activityInfo != null
                        && TextUtils.equals(context.getPackageName(), activityInfo.packageName)) {
                    activities.add(activityInfo);
                }
            }

            FileLog.v(TAG, "Found activities for deep link: %s\n%s", uri, activities);
            boolean launched = false;
            // Tries the own activities in resolve order and stops at the first that starts. If the
            // class cannot be loaded or the start fails, it is logged and the next one is tried.
            for (ActivityInfo info : activities) {
                try {
                    Class<?> clazz = Class.forName(info.name);
                    Intent localIntent = new Intent(context, clazz);
                    localIntent.setData(uri);
                    localIntent.setAction(Intent.ACTION_VIEW);
                    localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(localIntent);
                    launched = true;
                    FileLog.v(TAG, "Local activity %s launched for deep link: %s", info.name, uri);
                    break;
                } catch (Throwable ex) {
                    FileLog.e(TAG, "Failed to open deep link with local ", ex);
                }
            }

            // With no own activity started, the implicit intent goes to the system. If that
            // throws, the error is reported as DeepLinkError instead of a landing-opened event.
            if (!launched) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }

            eventManager.get().collectEvent(
                    "NotifyMessageLandingOpened",
                    landingType(landing),
                    messageKey(),
                    eventPriority());
        } catch (Throwable ex) {
            FileLog.e(TAG, "Failed to open deep link", ex);
            eventManager.get().collectEvent(
                    "NotifyMessageErrorType",
                    "DeepLinkError",
                    messageKey(),
                    eventPriority());
        }
        return NotifyStage.COMPLETED;
    }

    /**
     * Метод для перехода на активити для типа ACTIVITY
     * Отображает активити для уведомления с определенным ID
     *
     * @param landing Лендинг для отображения
     * @param id Уникальный ключ Landing
     *
     * @return Результат выполнения
     */
    @NonNull
    private NotifyStage openLandingActivity(@NonNull final Landing landing, @NonNull String id) {
        // без контента активити не показываем
        if (!isContentRestored()) {
            // The landing activity needs the content ready; if any entry cannot be restored from
            // storage the message completes without showing anything.
            return NotifyStage.COMPLETED;
        }

        try {
            Intent intent = new Intent(context, ImageAndTextActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // These two extras come back in action bundles as "notification_id" and "activity_id",
            // which handleActionMessage uses to find the landing a button or tap belongs to.
            intent.putExtra("notification_id", notification.getKey());
            intent.putExtra("activity_id", id);
            context.startActivity(intent);

            eventManager.get().collectEvent(
                    "NotifyMessageLandingOpened",
                    landingType(landing),
                    messageKey(),
                    eventPriority());
        } catch (Throwable e) {
            FileLog.e(TAG, "Failed to start activity", e);
            eventManager.get().collectEvent(
                    "NotifyMessageErrorType",
                    "ActivityError",
                    messageKey(),
                    eventPriority());
            return NotifyStage.COMPLETED;
        }

        // Only a successful start moves the message to LANDED; a failure above has already
        // returned COMPLETED.
        return NotifyStage.LANDED;
    }

}
