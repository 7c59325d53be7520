package ru.pelraro.lanrabex.logic.storage.inapp;

import java.util.LinkedList;

import ru.pelraro.notify.core.utils.Gsonable;

/**
 * Show times of one in-app message, oldest first. NotifyInAppFireHandler keeps at most limit of
 * them.
 */
public class NotifyFireHandlerData implements Gsonable {
    public int limit;
    public final LinkedList<Long> timestamps = new LinkedList<>();

    // for json
    private NotifyFireHandlerData() {
    }

    public NotifyFireHandlerData(int limit) {
        this.limit = limit;
    }
}
