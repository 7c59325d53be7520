/*
 * Marker type that exposes the notify managers as an ApiPlugin.
 */
package ru.pelraro.lanrabex.logic.managers;

import ru.pelraro.notify.core.api.ApiPlugin;

public interface NotifyManager extends ApiPlugin {}
