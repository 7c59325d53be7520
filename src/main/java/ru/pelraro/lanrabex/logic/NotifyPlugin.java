package ru.pelraro.lanrabex.logic;

import ru.pelraro.notify.core.api.ApiPlugin;

/**
 * Плагин обранужения пушей и обработки аналитики.
 */
public interface NotifyPlugin extends ApiPlugin {
}
