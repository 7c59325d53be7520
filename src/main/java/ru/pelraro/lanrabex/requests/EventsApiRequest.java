/*
 * Builds the POST body for an events API call: it fetches stored events through EventManager,
 * splits them into time-bucketed groups (optionally merging equal events), and serializes them to
 * UTF-8 JSON, shrinking the query until the body is under a size cap. The finished bytes and the
 * events they contain are cached in selectedEvents and jsonToUpload, so a repeat getPostData call
 * that gets back the same list reuses them. After an OK response, parseJsonAnswer publishes that
 * list through getUploadedEvents. When storage holds nothing to send, execute returns an OK
 * response instead of failing.
 */
package ru.pelraro.lanrabex.requests;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import eventstorage.EventBatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.NotifyResourceParams;
import ru.pelraro.lanrabex.requests.response.EventsApiResponse;
import ru.pelraro.lanrabex.requests.response.NotifyApiResponseBase;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.ServerException;
import com.google.gson.JsonParseException;
import ru.pelraro.notify.core.utils.json.JsonParser;

public class EventsApiRequest extends NotifyApiRequestBase {
    /**
     * Minimum number of events requested from storage per attempt; raised to the settings value
     * when that is larger.
     */
    private static final int BASE_QUERY_LIMIT = 500;
    /**
     * Minimum number of distinct queued event entries placed into groups; events beyond the limit
     * are left out of the body.
     */
    private static final int BASE_UPLOAD_LIMIT = 200;
    /**
     * Size cap in bytes for the serialized body; reaching or exceeding it makes getPostData shrink
     * the query and try again.
     */
    private static final int MAX_SIZE = 500000;

    /**
     * A group that already holds this many queued events is closed and a new one is started, even
     * inside the same time bucket.
     */
    private static final int EVENTS_MAX_GROUP_SIZE = 1000;

    /**
     * Bucket width used for grouping when the settings give no split interval or give zero.
     */
    private static final int REQUEST_WAIT_TIME_MS = 86400000; //24h

    @NonNull
    public final NotifyApiSettings settings;
    @NonNull
    public final NotifyResourceParams params;
    @NonNull
    public final EventManager manager;

    /**
     * Thrown by queryTemporaryEvents when storage returns no events; execute turns it into an OK
     * response.
     */
    public static class EmptyEventsException extends ClientException {

        public EmptyEventsException() {
            super("No data for events request provided", ClientReason.DEFAULT);
        }
    }

    public EventsApiRequest(@NonNull InstanceData instanceData,
                            @NonNull NetworkManager networkManager,
                            @NonNull NotifyResourceParams params,
                            @NonNull ApplicationModule.ApplicationStartConfig appConfig,
                            @NonNull NotifyApiSettings settings,
                            @NonNull EventManager manager) {
        super(instanceData, networkManager, appConfig, new ConstantRequestData("events", null));
        this.params = params;
        this.settings = settings;
        this.manager = manager;
    }

    @NonNull
    @Override
    public EventsApiResponse execute() throws NoSuchAlgorithmException, IllegalArgumentException,
            ClientException, ServerException, IOException {
        try {
            return (EventsApiResponse) super.execute();
        } catch (EmptyEventsException exception) {
            final EventsApiResponse response = new EventsApiResponse();
            response.status = NotifyApiResponseBase.Status.OK;
            response.setOwner(this);
            return response;
        }
    }

    @NonNull
    @Override
    public String getApiNameForStatistics() {
        return "events";
    }

    @Override
    public String getMethodName() {
        // Produces a path of the form instance/<config id>/events.
        return String.format("%s/%s/%s",
                "instance",
                config.getId(),
                "events");
    }

    @Override
    @Nullable
    public byte[] getPostData() throws ClientException {
        // query events that should be uploaded
        int queryLimit = BASE_QUERY_LIMIT;
        // This value raises both the query and the upload limit: 300 keeps the query at 500 but
        // lifts the upload limit to 300, while 800 lifts both to 800.
        final Integer retryCount = settings.getMaxEventsPerUpload();
        if (retryCount != null) {
            queryLimit = Math.max(queryLimit, retryCount);
        }
        // The previously selected events are passed as the ignore list; the cached body is reused
        // only when the manager hands back that same list instance, since the check compares
        // references, not contents.
        List<Event> events = queryTemporaryEvents(queryLimit, selectedEvents);
        if (events == selectedEvents && jsonToUpload != null) {
            final Object[] arguments = {
                    selectedEvents.size()
            };
            FileLog.v(
                    "EventsApiRequest",
                    "Use already prepared json (events (size: %d) are equal)",
                    arguments
            );
            return jsonToUpload;
        }

        // The cache is dropped before rebuilding so that a failure below cannot leave an old body
        // paired with an old event list.
        selectedEvents = null;
        jsonToUpload = null;

        int uploadLimit = BASE_UPLOAD_LIMIT;
        if (retryCount != null) {
            uploadLimit = Math.max(uploadLimit, retryCount);
        }
        boolean useAggregation = settings.isFeatureEnabled("notify_use_aggregation");
        Long pushTime = settings.getEventsSplitInterval();
        byte[] output;

        // At most 100 attempts; each oversized result lowers queryLimit and re-queries, and
        // running out of attempts ends in the ClientException below.
        for (int i = 0; i < 100; i++) {
            final Object[] arguments3 = {
                    queryLimit,
                    uploadLimit,
                    pushTime,
                    useAggregation
            };
            FileLog.v(
                    "EventsApiRequest",
                    "Query events params (to request: %d, to upload: %d," +
                            " split: %s, aggregation: %s)",
                    arguments3
            );
            List<EventBatch> groups;
            // Events past the upload limit go to remainEvents and only show up in the log;
            // uploadedEvents becomes selectedEvents on success and also includes events merged by
            // aggregation.
            final List<Event> remainEvents = new LinkedList<>();
            final List<Event> uploadedEvents = new LinkedList<>();
            if (!events.isEmpty()) {
                remainEvents.clear();
                uploadedEvents.clear();
                final Object[] arguments = {
                        events.size()
                };
                FileLog.v("EventFilter", "Filter input events count: %d", arguments);
                final LinkedList<EventBatch> eventBatches = new LinkedList<>();
                EventBatch currentEventBatch = new EventBatch();
                currentEventBatch.firstTimestamp = events.get(0).getTimestamp();
                // Events share a group when timestamp / splitTime matches the group's
                // firstTimestamp / splitTime. With splitTime 3600000, timestamps 3599999 and
                // 3600000 fall into buckets 0 and 1, so the second one starts a new group.
                long splitTime = (pushTime != null) && (pushTime != 0) ?
                        pushTime : REQUEST_WAIT_TIME_MS;
                int uploadingCount = 0;
                Event prevEvent = null;
                for (Event event : events) {
                    // Once uploadLimit queued entries exist, every later event is skipped; events
                    // merged by aggregation do not count toward the limit.
                    if (uploadingCount >= uploadLimit) {
                        remainEvents.add(event);
                        continue;
                    }
                    uploadedEvents.add(event);
                    // a marked previous event forces a new event group
                    boolean split = ((prevEvent != null) &&
                            ((prevEvent.intervalEnd != null) ? prevEvent.intervalEnd
                                    : false));
                    if (((event.getTimestamp() / splitTime) == (currentEventBatch
                            .firstTimestamp / splitTime))
                            && (currentEventBatch.queue.size() < EVENTS_MAX_GROUP_SIZE) &&
                            !split) {
                        // check that event could be aggregated
                        if (useAggregation) {
                            // The lookup uses the event itself as key, so matching depends on
                            // Event's equals and hashCode; a match is folded into the earlier
                            // event through join, and no new queue entry is added.
                            final Event aggregatedEvent = currentEventBatch.eventsByKey.get
                                    (event);
                            if (aggregatedEvent == null) {
                                currentEventBatch.queue.add(event);
                                ++uploadingCount;
                                currentEventBatch.eventsByKey.put(event, event);
                            } else {
                                // aggregate event
                                aggregatedEvent.join(event);
                            }
                        } else {
                            // add event to current event group
                            currentEventBatch.queue.add(event);
                            ++uploadingCount;
                        }
                    } else {
                        // end current event group
                        if (!currentEventBatch.queue.isEmpty()) {
                            // A group's lastTimestamp is the timestamp of its last queued event
                            // and is sent as interval.to.
                            currentEventBatch.lastTimestamp = currentEventBatch.queue.getLast()
                                    .getTimestamp();
                            eventBatches.add(currentEventBatch);
                        }
                        // create next event group
                        currentEventBatch = new EventBatch();
                        // The event that broke the previous group opens this one and fixes its
                        // time bucket; it is also registered for aggregation, so later equal
                        // events in this group merge into it.
                        currentEventBatch.firstTimestamp = event.getTimestamp();
                        // add event to current event group
                        currentEventBatch.queue.add(event);
                        ++uploadingCount;
                        if (useAggregation) {
                            currentEventBatch.eventsByKey.put(event, event);
                        }
                    }
                    // Session ids are stored as both key and value, so each distinct id is kept
                    // once per group; this also runs for merged events.
                    currentEventBatch.params.put(event.getSessionId(), event.getSessionId());
                    prevEvent = event;
                }
                // complete last event group
                if (!currentEventBatch.queue.isEmpty()) {
                    currentEventBatch.lastTimestamp = currentEventBatch.queue.getLast()
                            .getTimestamp();
                    eventBatches.add(currentEventBatch);
                }

                final Object[] arguments2 = {
                        uploadedEvents.size(),
                        remainEvents.size()
                };
                FileLog.v("EventFilter", "Process completed(selected: %d, rejected: %d)",
                        arguments2);
                final Object[] arguments1 = {
                        eventBatches.size()
                };
                FileLog.v("EventFilter", "Filter output event groups count: %d", arguments1);
                for (final EventBatch eventBatch : eventBatches) {
                    final Object[] arguments4 = {
                            eventBatch.queue.size()
                    };
                    FileLog.v("EventFilter", "Filter output event group size: %d", arguments4);
                }
                groups = eventBatches;
            } else {
                groups = Collections.emptyList();
            }
            if (groups.isEmpty()) {
                throw new IllegalArgumentException("Groups can't be empty");
            }
            try {
                output = serializeGroups(groups);
                if (output.length >= MAX_SIZE) {
                    // For an oversized body, queryLimit is divided by length / MAX_SIZE, but by at
                    // least 2. A 1300000-byte body with queryLimit 500 gives factor 2 and a new
                    // limit of 250; a 2600000-byte body gives factor 5 and a limit of 100.
                    final int increaseFactor = Math.max(output.length / MAX_SIZE, 2);
                    queryLimit = queryLimit / increaseFactor;
                    // Repeated division reaches 0 (for example 1 / 2), at which point no smaller
                    // query is possible and the request fails.
                    if (queryLimit == 0) {
                        throw new ClientException(
                                "Failed to adjust json size",
                                ClientException.ClientReason.DEFAULT
                        );
                    }
                    // The re-query passes no ignore list, so it starts fresh with the smaller
                    // limit.
                    events = queryTemporaryEvents(queryLimit, null);
                    final Object[] arguments5 = {
                            output.length,
                            MAX_SIZE,
                            queryLimit
                    };
                    FileLog.d("EventsApiRequest", "Json data size: %d" +
                            " (max: %d, max count: %d)", arguments5);
                    continue;
                }
                // The body is cached together with the events it contains; getPostData reuses it,
                // and parseJsonAnswer publishes selectedEvents after an OK response.
                selectedEvents = uploadedEvents;
                jsonToUpload = output;
                return output;
            } catch (final JSONException exception) {
                // JSON and encoding failures are rethrown as ClientException, so callers of
                // getPostData see a single failure type.
                throw new ClientException(exception);
            } catch (final UnsupportedEncodingException exception) {
                throw new ClientException(
                        exception.toString(),
                        ClientException.ClientReason.DEFAULT
                );
            }
        }
        throw new ClientException(
                "Failed to adjust json size (after all iterations)",
                ClientException.ClientReason.DEFAULT
        );
    }


    /**
     * Written in parseJsonAnswer and read through getUploadedEvents; volatile, so a reader on
     * another thread sees the latest list.
     */
    public volatile List<Event> uploadedEvents;
    /**
     * Shared between getPostData and parseJsonAnswer; this field and jsonToUpload are set together
     * once a body fits the size cap.
     */
    public List<Event> selectedEvents;
    public byte[] jsonToUpload;

    @Nullable
    public List<Event> getUploadedEvents() {
        // Returns null until a response has parsed as OK.
        return uploadedEvents;
    }

    @Override
    public ResponseBase parseJsonAnswer(final String stringResult) throws JsonParseException {
        final EventsApiResponse response = JsonParser.fromJson(
                stringResult, EventsApiResponse.class);
        // Only an OK response promotes the events of the last built body to uploadedEvents;
        // otherwise the previous value stays.
        if (response.isOk()) {
            uploadedEvents = selectedEvents;
        }
        return response;
    }

    @NonNull
    public final List<Event> queryTemporaryEvents(final int queryLimit,
                                                  final List<Event> ignoreEvents)
            throws EmptyEventsException {
        // This method never returns an empty list: an empty result from the manager becomes
        // EmptyEventsException.
        final List<Event> events = manager.queryTemporaryEventsSync(queryLimit, ignoreEvents);

        if (!events.isEmpty()) {
            return events;
        } else {
            FileLog.d("EventsApiRequest", "There are no available events for upload");
            throw new EmptyEventsException();
        }
    }

    public final byte[] serializeGroups(final Collection<EventBatch> groups)
            throws JSONException, UnsupportedEncodingException {
        // The top-level object holds the request params plus a groups array; each group carries
        // sessions, session_count, an interval with from and to, and its events.
        final JSONObject json = new JSONObject();

        final KeyValueStorage debugSettings = appConfig.getDebugSettings();
        // Debug params are used only when debug mode is on and debug settings exist; otherwise the
        // normal params are added.
        final boolean useDebugSettings = appConfig.isDebugMode() && (debugSettings != null);
        if (useDebugSettings) {
            InstanceApiRequest.addDebugRequestParams(json, config, settings, params, debugSettings);
        } else {
            InstanceApiRequest.addRequestParams(json, config, settings, params);
        }

        final JSONArray jsonArray = new JSONArray();
        json.put("groups", jsonArray);

        for (final EventBatch group : groups) {
            final JSONObject eventGroup = new JSONObject();
            jsonArray.put(eventGroup);

            final JSONArray sessions = new JSONArray();
            for (final String sessionId : group.params.values()) {
                sessions.put(sessionId);
            }
            eventGroup.put("sessions", sessions);
            eventGroup.put("session_count", group.params.size());

            final JSONObject interval = new JSONObject();
            eventGroup.put("interval", interval);

            interval.put("from", group.firstTimestamp);
            interval.put("to", group.lastTimestamp);

            final JSONArray events = new JSONArray();
            eventGroup.put("events", events);
            for (final Event event : group.queue) {
                final JSONObject jsonEvent = new JSONObject();
                events.put(jsonEvent);

                // Each event always gets name, type, storage and count; value, properties,
                // last_ts, sum, max, min, last_session and metadata are written only when present.
                jsonEvent.put("name", event.getKey());

                if (event.getValue() != null) {
                    jsonEvent.put("value", event.getValue());
                }
                if (event.isMultivalue()) {
                    final JSONArray eventProperties = new JSONArray();
                    for (final Event.Property property : event.getProperties()) {
                        final JSONObject jsonProperty = new JSONObject();
                        if (property.name != null) {
                            jsonProperty.put("name", property.name);
                        }
                        if (property.value != null) {
                            jsonProperty.put("value", property.value);
                        }
                        eventProperties.put(jsonProperty);
                    }
                    jsonEvent.put("properties", eventProperties);
                }
                if (Event.isInternal(event.getInternalFlags())) {
                    jsonEvent.put("type", "internal");
                } else {
                    jsonEvent.put("type", "user");
                }
                if (Event.isPropertyChange(event.getInternalFlags())) {
                    jsonEvent.put("storage", "property");
                } else {
                    jsonEvent.put("storage", "event");
                }
                // last_ts is left out for zero or negative timestamps.
                if (event.getTimestamp() > 0) {
                    jsonEvent.put("last_ts", event.getTimestamp());
                }
                jsonEvent.put("count", event.getCount());
                if (event.getSumLongValue() != null) {
                    jsonEvent.put("sum", event.getSumLongValue());
                }
                if (event.getMaxLongValue() != null) {
                    jsonEvent.put("max", event.getMaxLongValue());
                }
                if (event.getMinLongValue() != null) {
                    jsonEvent.put("min", event.getMinLongValue());
                }
                if (!TextUtils.isEmpty(event.getSessionId())) {
                    jsonEvent.put("last_session", event.getSessionId());
                }
                // metadata
                final String metadata = event.getMetadata();
                // Metadata that parses as a JSON object is embedded as an object; anything else,
                // such as plain text or JSON array text, is sent as a string.
                if (!TextUtils.isEmpty(metadata)) {
                    try {
                        jsonEvent.put("metadata", new JSONObject(metadata));
                    } catch (final JSONException exception) {
                        // put as raw value
                        jsonEvent.put("metadata", metadata);
                    }
                }
            }
        }

        final String string = json.toString();
        // The body is encoded as UTF-8, and its byte length is what getPostData compares against
        // MAX_SIZE.
        return string.getBytes("UTF-8");
    }
}
