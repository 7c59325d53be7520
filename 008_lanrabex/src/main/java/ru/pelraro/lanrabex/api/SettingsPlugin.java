package ru.pelraro.lanrabex.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import ru.pelraro.notify.core.api.ApiPlugin;

/**
 * Публичный интерфейс получения внутренних настроек SDK, для дополнительной функциональности
 */
public interface SettingsPlugin extends ApiPlugin {

    /**
     * Метод проверки актуальности времени протухания сообщения.
     *
     * @param ttl               время протухания сообщения.
     * @param currentServerTime текущее время.
     * @return false, если сообщение токсично.
     */
    @SuppressWarnings("UnusedParameters")
    boolean validateServerTTL(long ttl, long currentServerTime);

    /**
     * Вспомогательный метод, для проверки сервера времени.
     *
     * @param timeStamp метка времени на клиенте.
     * @return серверное время для заданной временной отметки.
     */
    long convertToServerTimeStamp(long timeStamp);

    /**
     * Возвращает значение интервала времени (в ms), для массовой отправки событий аналитики.
     *
     * @return интервал для массовой отправки событий аналитики, либо null.
     */
    @Nullable
    Long getUploadEventsTimeout();

    /**
     * Максимальное количество событий, для массовой отправки аналитики.
     *
     * @return максимальное количество событий, для массовой отправки аналитики,
     * либо null.
     */
    @Nullable
    Integer getMaxEventsPerUpload();

    /**
     * Получить время, в течении которого, аналитические данные попавшие в базу,
     * попадают в прикладной уровень как новый результат SDK.
     *
     * @return интервал в милисекундах, либо null.
     */
    @Nullable
    Long getEventsSplitInterval();

    /**
     * Возвращает таймаут для загрузки медиа-контента в момент упаковки
     *
     * @return значение таймаута
     */
    @NonNull
    Integer getContentDownloadTimeout();

    /**
     * Возвращает доступность загрузки InApp нотификаций
     *
     * @return true - сообщения будут загружены.
     */
    boolean shouldFetchInApp();

    /**
     * Фиксируем время последней загрузки InApp нотификации.
     */
    void markLastFetchInApp();

    /**
     * Возвращает время последнего отображения InApp нотификации.
     */
    @NonNull
    Long getLastShowInApp();

    /**
     * Фиксируем время последнее отображения InApp нотификации
     */
    void markLastShowInApp();

    /**
     * Время глобальной задержки сообщений
     *
     * @return значение задержки сообщений
     */
    @NonNull
    Long getInAppGlobalShowTimeout();

    /**
     * Инстанс секрет
     *
     * @return строковое значение секрета
     */
    @NonNull
    String getInstanceSecret();

    /**
     * Потребность передачи секрета
     *
     * @return true - необходимо передать секрет
     */
    boolean needToSendInstanceSecret();

    /**
     * Обновление идентификатора пользователя
     *
     * @param userId - идентификатор пользователя
     */
    void setUserId(@Nullable String userId);

    /**
     * Идентификатор пользователя
     *
     * @return идентификатор пользователя, в привязке ко времени активности клиента
     */
    @Nullable
    Pair<String, Long> getUserId();

    /**
     * Время последней активности клиента
     *
     * @return Время последней активности клиента
     */
    @Nullable
    Long getLastUserActiveTime();

    /**
     * Параметры установки пуш сервиса
     *
     * @return Параметры установки пуш сервиса
     */
    @Nullable
    Pair<String, Long> getInstallParams();

    /**
     * Время последней актуализации данных
     *
     * @return Время последней актуализации данных
     */
    @Nullable
    Long getLastSettingsUpdateServerTime();

    /**
     * Разершена ли отправка идентификатора устройства на сервер.
     *
     * @param allow true если разрешено.
     */
    void allowDeviceIdTracking(boolean allow);

    /**
     * Проверка доступности экспериментального флага.
     *
     * @param feature название флага.
     * @return true если экспериментальная настройка доступна.
     */
    boolean isFeatureEnabled(@NonNull String feature);
}
