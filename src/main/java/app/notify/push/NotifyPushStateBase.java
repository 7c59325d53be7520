package app.notify.push;

import androidx.annotation.NonNull;

import dagger.Lazy;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.logic.storage.push.NotifyPushLogicData;
import ru.pelraro.notify.core.ui.notifications.NotificationBarManager;
import ru.pelraro.notify.core.utils.FileLog;

/**
 * Базовый класс состояния отображения пуша в лог-машине нотификатора.
 */
public class NotifyPushStateBase {

    private static final String TAG = "NotifyPushStateBase";

    /**
     * Настройки комплекта оповещений.
     */
    public final Lazy<NotifyApiSettings> apiSettings;

    /**
     * Центральный сборщик событий.
     */
    public final Lazy<EventManager> eventManager;

    /**
     * Компонент показа и закрытия пушей в шторке.
     */
    public final Lazy<NotificationBarManager> notificationBarManager;

    /**
     * Данные для показа пуша.
     */
    public final NotifyPushLogicData pushData;

    /**
     * Лог-машина нотификатора.
     */
    public final NotifyLogicState logicState;

    /**
     * Конструктор состояния.
     *
     * @param data                  данные для показа пуша
     * @param apiSettings           настройки уведомлений
     * @param eventManager          центральный сборщик событий
     * @param notificationBarManager компонент показа пушей в шторке
     * @param logicState            лог-машина нотификатора
     */
    public NotifyPushStateBase(@NonNull NotifyLogicData data,
                               @NonNull Lazy<NotifyApiSettings> apiSettings,
                               @NonNull Lazy<EventManager> eventManager,
                               @NonNull Lazy<NotificationBarManager> notificationBarManager,
                               @NonNull NotifyLogicState logicState) {
        this.apiSettings = apiSettings;
        this.eventManager = eventManager;
        this.notificationBarManager = notificationBarManager;
        // The cast requires the logic data to be push data; any other subtype fails here with
        // ClassCastException, before the state is used.
        pushData = (NotifyPushLogicData) data;
        this.logicState = logicState;
    }

    /**
     * Проверяем - не просрочен ли пуш по ttl и надо ли его показывать просроченным.
     */
    public boolean handleTtlExpired() {
        if (isTtlExpired()) {
            FileLog.d(TAG, "Notification has been expired by ttl when show notification");
            // The flag keeps the expiry event to one per push, however often this check runs; it
            // is set only after the event is collected.
            if (!pushData.ttlExpiredSend) {
                eventManager.get().collectEvent("NotifyMessageExpiredTtl",
                        pushData.getState(),
                        logicState.getEventProperties(),
                        pushData.getMessage().getMetadataString(),
                        logicState.getEventFlags());
                pushData.ttlExpiredSend = true;
            }
            // если просроченный пуш не надо показывать - останавливаем показ
            if (!isShowExpiredEnabled()) {
                notificationBarManager.get().cancel(pushData.getKey());
                return true;
            }
        }
        // False means either not expired or expired but allowed to show, so the caller carries on
        // showing it.
        return false;
    }

    /**
     * Проверяем - не просрочен ли пуш по ttl.
     */
    public boolean isTtlExpired() {
        final NotifyGcmMessage message = pushData.getMessage();
        // A push without ttl never expires; otherwise the window from issue_time and ttl is
        // checked by the settings.
        return message.ttl != null
                && !apiSettings.get().validateServerTTL(message.issue_time, message.ttl);
    }

    /**
     * Проверяем - нужно ли показывать пуш после истечения ttl.
     */
    public boolean isShowExpiredEnabled() {
        try {
            // Only the exact value 1 enables showing after expiry; null or any other number
            // disables it.
            final Integer showExpired = pushData.getMessage().getNotification().show_expired;
            return showExpired != null && showExpired == 1;
        } catch (NotifyGcmMessage.IllegalContentException ex) {
            FileLog.e(TAG, ex, "Notification %s not contains notification information", pushData.getKey());
            return false;
        }
    }
}
