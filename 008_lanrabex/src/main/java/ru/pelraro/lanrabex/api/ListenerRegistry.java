/*
 * Package-private holder mapping string keys to lists of NotificationListener.
 */
package ru.pelraro.lanrabex.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ListenerRegistry
{
  Map<String, List<NotificationListener>> listenersByKey = new HashMap<>();
}
