package ru.pelraro.lanrabex.debug;

import android.support.annotation.NonNull;

/**
 * Debug operations: setting a user property and creating test instances on the server.
 */
public interface DebugApi {
    /**
     * Установка параметра пользователю
     *
     * @param name - название атрибута
     * @param value - значение атрибута
     */
    void setProperty(@NonNull String name, @NonNull String value);

    /**
     * Создание нескольких инстансов и отправка их на сервер (с событиями AppFirstLaunch и AppOpen)
     *
     * @param count - количество инстансов для создания
     */
    void createInstances(int count);
}
