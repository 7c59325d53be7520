/*
 * Marker interface that adds no methods of its own to ApiPlugin.
 */
package ru.pelraro.lanrabex.gcm;

import ru.pelraro.notify.core.api.ApiPlugin;

public interface NotifyGcmHandler extends ApiPlugin {
}
