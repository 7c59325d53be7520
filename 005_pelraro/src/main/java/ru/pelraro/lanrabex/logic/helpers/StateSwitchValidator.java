/*
 * Checks whether the notification logic may move from one state to another, using a fixed static
 * table. The table is keyed by the target state, and each entry holds the states that may lead to
 * it. A move that the table does not allow throws a checked exception carrying a US-locale
 * message.
 */
package ru.pelraro.lanrabex.logic.helpers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;

public final class StateSwitchValidator {

    /**
     * The map is keyed by the destination state, not the source, and it is filled only in the
     * static block below.
     */
    private static Map<NotifyLogicStateEnum, EnumSet<NotifyLogicStateEnum>> transitionRules = new EnumMap<>(NotifyLogicStateEnum.class);

    static {
        transitionRules.put(NotifyLogicStateEnum.INITIAL,
                    EnumSet.of(NotifyLogicStateEnum.NOTIFIED));
        // PRE_SHOW, WAITING_FOR_CONTENT and WAITING_FOR_CONTENT_AND_EVENT can all be reached from
        // INITIAL, and the last one can also be reached from LANDED.
        transitionRules.put(NotifyLogicStateEnum.PRE_SHOW,
                    EnumSet.of(NotifyLogicStateEnum.INITIAL));
        transitionRules.put(NotifyLogicStateEnum.WAITING_FOR_CONTENT,
                    EnumSet.of(NotifyLogicStateEnum.INITIAL));
        transitionRules.put(NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT,
                    EnumSet.of(NotifyLogicStateEnum.INITIAL, NotifyLogicStateEnum.LANDED));
        transitionRules.put(NotifyLogicStateEnum.NOTIFIED,
                    EnumSet.of(
                                NotifyLogicStateEnum.WAITING_FOR_CONTENT,
                                NotifyLogicStateEnum.PRE_SHOW,
                                NotifyLogicStateEnum.LANDED
                    ));
        transitionRules.put(NotifyLogicStateEnum.LANDED,
                    EnumSet.of(NotifyLogicStateEnum.PRE_SHOW, NotifyLogicStateEnum.NOTIFIED, NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT));
        // COMPLETED may be entered from any state, including COMPLETED itself.
        transitionRules.put(NotifyLogicStateEnum.COMPLETED,
                    EnumSet.allOf(NotifyLogicStateEnum.class));
    }

    public static void validateSwitch(@Nullable NotifyLogicStateEnum from, @NonNull NotifyLogicStateEnum to) throws StateInvalidException {
        // With no current state there is nothing to check, so any first target is accepted.
        if (from == null) {
            return;
        }

        // The rules are looked up by target. For example, from NOTIFIED to LANDED passes because
        // LANDED allows NOTIFIED, while from LANDED to PRE_SHOW throws because PRE_SHOW allows
        // only INITIAL.
        EnumSet<NotifyLogicStateEnum> states = transitionRules.get(to);
        if (states == null) {
            // This is reached when the target has no entry in the table.
            throw new StateInvalidException(String.format(Locale.US, "Not found state %s in rules", to));
        }

        if (!states.contains(from)) {
            throw new StateInvalidException(String.format(Locale.US, "Invalid state switching from %s to %s", from, to));
        }
    }

    public static final class StateInvalidException
            extends Exception {
        StateInvalidException(String message) {
            super(message);
        }
    }
}
