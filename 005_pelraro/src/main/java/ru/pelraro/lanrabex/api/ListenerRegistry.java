/*
 * Holds event listeners grouped by a string name in one mutable map.
 */
package ru.pelraro.lanrabex.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ListenerRegistry {

    final Map<String, List<NotifyEventListener>> listenersByName = new HashMap<>();
}
