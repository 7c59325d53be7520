/*
 * Checks that a notification logic state change follows a fixed rule table. A static map, keyed by
 * the target state, holds the set of source states allowed to lead into that target, and a static
 * initializer fills it once. validateSwitch looks up the target and throws a checked exception
 * when the target has no entry or the source is not in its set.
 */
package ru.pelraro.lanrabex.logic.helpers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;

/**
 * Валидатор состояний логики сообщений. Позволяет убедиться, что логика меняет состояния в правильном
 * порядке. {@link StateSwitchValidator#transitions} задает для каждого состояния множество состояний,
 * из которых в него разрешен переход.
 */

public class StateSwitchValidator {

    public static final class StateInvalidException extends Exception {
        public StateInvalidException(String message) {
            super(message);
        }
    }

    /**
     * Keyed by the destination, not the source: for example LANDED may be entered from PRE_SHOW,
     * NOTIFIED or WAITING_FOR_CONTENT_AND_EVENT. The map is public and mutable, so anything that
     * edits it changes the rules for every caller.
     */
    public static Map<NotifyLogicStateEnum, EnumSet<NotifyLogicStateEnum>> transitions = new EnumMap<>(NotifyLogicStateEnum.class);

    static {
        transitions.put(NotifyLogicStateEnum.INITIAL, EnumSet.of(NotifyLogicStateEnum.NOTIFIED));
        transitions.put(NotifyLogicStateEnum.PRE_SHOW, EnumSet.of(NotifyLogicStateEnum.INITIAL));
        transitions.put(NotifyLogicStateEnum.WAITING_FOR_CONTENT, EnumSet.of(NotifyLogicStateEnum.INITIAL));
        transitions.put(NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT, EnumSet.of(NotifyLogicStateEnum.INITIAL, NotifyLogicStateEnum.LANDED));
        transitions.put(NotifyLogicStateEnum.NOTIFIED, EnumSet.of(NotifyLogicStateEnum.WAITING_FOR_CONTENT,
                NotifyLogicStateEnum.PRE_SHOW, NotifyLogicStateEnum.LANDED));
        transitions.put(NotifyLogicStateEnum.LANDED, EnumSet.of(NotifyLogicStateEnum.PRE_SHOW, NotifyLogicStateEnum.NOTIFIED, NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT));
        // COMPLETED may be entered from every state, including COMPLETED itself.
        transitions.put(NotifyLogicStateEnum.COMPLETED, EnumSet.allOf(NotifyLogicStateEnum.class));
    }

    public static void validateSwitch(@Nullable NotifyLogicStateEnum from, @NonNull NotifyLogicStateEnum to) throws StateInvalidException {
        // A null source is treated as having no prior state, so any target is accepted.
        if (from == null) return;

        // Example: from INITIAL to NOTIFIED looks up NOTIFIED's set {WAITING_FOR_CONTENT,
        // PRE_SHOW, LANDED}, finds no INITIAL, and throws.
        EnumSet<NotifyLogicStateEnum> set = transitions.get(to);
        if (set != null) {
            if (!set.contains(from)) {
                throw new StateInvalidException(String.format(Locale.US, "Invalid state switching from %s to %s", from, to));
            }
        } else {
            // Reached for any target state that has no row in the map.
            throw new StateInvalidException(String.format(Locale.US, "Not found state %s in rules", to));
        }
    }
}
