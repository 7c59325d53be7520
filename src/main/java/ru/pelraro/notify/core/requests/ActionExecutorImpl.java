/*
 * Queues requests by persistent id and runs them on a single worker thread. Two maps hold the
 * shared state, both guarded by this object's monitor and both rewritten to storage after each
 * change: pending maps each id to the live request object, and descriptors maps it to the saved
 * JSON. Each run checks by object identity that its request is still the current one for its id,
 * both before sending and when finishing. That way a request replaced through execute() with the
 * same id ends silently, and only the newest is reported. initialize() registers a listener that
 * queues every pending request again whenever the network returns, then reloads the stored map.
 */
package ru.pelraro.notify.core.requests;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dagger.Lazy;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.storage.LockManager;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import com.google.gson.JsonParseException;
import ru.pelraro.notify.core.utils.json.JsonParser;

/**
 * Runs requests one at a time on its own thread, under a wake lock, and posts
 * SERVER_ACTION_RESULT, SERVER_ACTION_FAILURE or SERVER_ACTION_REMOVED. Each pending request is
 * kept in the storage as an ActionDescriptor, one per persistent id, until it is done, and
 * restored on start. A request that fails for want of network waits until the network is back.
 */
public final class ActionExecutorImpl implements ActionExecutor {

    private static final String TAG = "ActionExecutor";
    private static final String PENDING_ACTIONS = "notify_pending_actions";

    private final NetworkManager network;
    private final Lazy<KeyValueStorage> storage;
    private final MessageBus bus;
    private final LockManager lockManager;
    private final Lazy<ActionFactory> actionFactory;

    /**
     * One thread means requests run one at a time, in the order they were queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Insertion order lets runAll queue requests in the order they were added. execute removes an
     * id before putting it back, which moves a re-added id to the end.
     */
    private final LinkedHashMap<String, RequestBase<?>> pending = new LinkedHashMap<>();
    /**
     * Stored descriptors (as JSON) by persistent id.
     */
    private final HashMap<String, String> descriptors = new HashMap<>();

    public ActionExecutorImpl(@NonNull ApiManager apiManager, @NonNull NetworkManager network,
                              @NonNull Lazy<KeyValueStorage> storage, @NonNull MessageBus bus,
                              @NonNull LockManager lockManager, @NonNull Lazy<ActionFactory> actionFactory) {
        this.network = network;
        this.storage = storage;
        this.bus = bus;
        this.lockManager = lockManager;
        this.actionFactory = actionFactory;
    }

    /**
     * Restores the stored requests and runs them.
     */
    @Override
    public void initialize() {
        network.addNetworkListener(new NetworkManager.NetworkListener() {
            @Override
            public void onNetworkAvailable() {
                runAll();
            }
        });
        // The stored value is the id-to-descriptor-JSON map that save() writes.
        String json = storage.get().getValue(PENDING_ACTIONS);
        if (json != null) {
            try {
                //noinspection unchecked
                Map<String, String> stored = JsonParser.fromJson(json, HashMap.class);
                synchronized (this) {
                    for (Map.Entry<String, String> entry : stored.entrySet()) {
                        try {
                            // A descriptor that fails to parse or rebuild, or for which the
                            // factory returns null, is left out of both maps and disappears at the
                            // save() below.
                            RequestBase<?> request = actionFactory.get().createRequest(
                                    JsonParser.fromJson(entry.getValue(), ActionDescriptor.class));
                            if (request != null) {
                                pending.put(entry.getKey(), request);
                                descriptors.put(entry.getKey(), entry.getValue());
                            }
                        } catch (Exception e) {
                            FileLog.e(TAG, "Failed to restore pending request " + entry.getKey(), e);
                        }
                    }
                    // Rewrites storage with only the entries that were restored successfully.
                    save();
                }
            } catch (Exception e) {
                FileLog.e(TAG, "Failed to restore pending requests", e);
            }
        }
        // Runs even when restoring failed; with nothing pending it queues nothing.
        runAll();
    }

    @Override
    public String execute(@NonNull RequestBase<?> request) {
        String id = request.getId();
        ActionDescriptor descriptor = actionFactory.get().createDescriptor(request);
        RequestBase<?> replaced;
        synchronized (this) {
            // A request already pending under this id is replaced. The old one is reported as
            // SERVER_ACTION_REMOVED, and its queued run later finds isPending false and returns.
            replaced = pending.remove(id);
            pending.put(id, request);
            // A null descriptor means the request lives in memory only. Its id is also removed
            // from the stored map, so an older descriptor with that id is not restored later.
            if (descriptor != null) {
                descriptors.put(id, JsonParser.toJson(descriptor));
            } else {
                descriptors.remove(id);
            }
            save();
        }
        if (replaced != null) {
            bus.post(MessageBusUtils.createOneArg(BusMessageType.SERVER_ACTION_REMOVED, replaced));
        }
        run(request);
        return id;
    }

    /**
     * Synchronized only while queuing. The requests run later on the worker, so iterating pending
     * here does not overlap with done().
     */
    private synchronized void runAll() {
        for (RequestBase<?> request : pending.values()) {
            run(request);
        }
    }

    private void run(@NonNull final RequestBase<?> request) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Skipped if the request was replaced or removed meanwhile, or if there is no
                // network. In the second case it stays pending until the network listener queues
                // it again.
                if (!isPending(request) || !network.hasNetwork()) {
                    return;
                }
                // The lock is keyed by the request object and released in finally, whatever the
                // outcome.
                lockManager.acquireLock(request, false, 0);
                try {
                    ResponseBase<?> response = request.execute();
                    // Reported only if done() removed this very request; the response of a request
                    // replaced meanwhile is dropped.
                    if (done(request)) {
                        bus.post(MessageBusUtils.createOneArg(BusMessageType.SERVER_ACTION_RESULT, response));
                    }
                } catch (IOException e) {
                    // An IOException while the network is still up is final. If the network is
                    // gone, the request stays pending and is retried by runAll; for example, a
                    // connection lost mid-call with hasNetwork() false is only logged.
                    if (network.hasNetwork() && done(request)) {
                        bus.post(MessageBusUtils.createMultipleArgs(BusMessageType.SERVER_ACTION_FAILURE, request, e));
                    } else {
                        FileLog.d(TAG, "request %s waits for network", request.getId());
                    }
                } catch (Exception e) {
                    // Any exception other than IOException is final: the request is removed and
                    // the failure reported.
                    if (done(request)) {
                        bus.post(MessageBusUtils.createMultipleArgs(BusMessageType.SERVER_ACTION_FAILURE, request, e));
                    }
                } finally {
                    lockManager.releaseLock(request);
                }
            }
        });
    }

    private synchronized boolean isPending(RequestBase<?> request) {
        // Compares references, not ids, so a newer request with the same id makes this false for
        // the older one.
        return pending.get(request.getId()) == request;
    }

    /**
     * Drops the finished request unless a newer one with its id has replaced it.
     *
     * @return false if it was replaced or removed meanwhile
     */
    private synchronized boolean done(RequestBase<?> request) {
        if (!isPending(request)) {
            return false;
        }
        // Both maps are cleared together so the in-memory queue and the stored descriptors stay in
        // step.
        pending.remove(request.getId());
        descriptors.remove(request.getId());
        save();
        return true;
    }

    private void save() throws JsonParseException {
        // The whole descriptors map is rewritten on each change. Every caller holds this object's
        // monitor, so writes never interleave.
        storage.get().putValue(PENDING_ACTIONS, JsonParser.toJson(descriptors)).commit();
    }
}
