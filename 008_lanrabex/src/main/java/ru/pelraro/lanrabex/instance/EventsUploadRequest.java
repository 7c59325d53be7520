/*
 * Uploads stored events to the instance events endpoint as grouped JSON. getPostData queries
 * events from the EventManager, lets EventFilter group them and builds the body; a UTF-8 body of
 * 500000 bytes or more shrinks the query count and is rebuilt, at most 100 times. The chosen
 * events and body are kept between calls and reused when the manager returns the same list
 * instance. An ok answer publishes the sent events through getUploadedEvents, and an empty store
 * gives an ok response instead of a failure.
 */
package ru.pelraro.lanrabex.instance;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.ResourceParams;
import ru.pelraro.lanrabex.api.SettingsPlugin;
import ru.pelraro.lanrabex.response.OkResponse;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventFilter;
import ru.pelraro.lanrabex.storage.eventsdb.EventFilter.EventGroup;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.json.JsonParser;

public class EventsUploadRequest extends ApiRequestBase<OkResponse> {

    private static final String LOG_TAG = "EventsApiRequest";

    /**
     * Caps the shrink-and-rebuild loop in getPostData; after this many oversize bodies the request
     * fails with a ClientException.
     */
    private static final int MAX_ITERATIONS = 100;
    /**
     * Default upload limit handed to EventFilter; a larger setting raises it, a smaller one is
     * ignored.
     */
    private static final int DEFAULT_EVENTS_COUNT_TO_UPLOAD = 200;
    /**
     * Default number of events queried from the EventManager; settings can only raise it, and
     * oversize bodies divide it.
     */
    private static final int DEFAULT_EVENTS_COUNT_TO_REQUEST = 500;
    /**
     * Body size limit in bytes; a body must be strictly smaller to be sent.
     */
    private static final int DEFAULT_BODY_SIZE = 500000;
    /**
     * Smallest divisor applied to the query count when a body is too big, so each rebuild at least
     * halves it.
     */
    private static final int EVENT_SIZE_DIVIDER = 2;

    private static final String EVENTS_METHOD_NAME = "events";

    //json data constants
    private static final String EVENT_SESSION_PARAM = "last_session";
    private static final String EVENTS_GROUPS_PARAM = "groups";
    private static final String EVENTS_EVENTS_IN_GROUP_PARAM = "events";
    private static final String EVENT_NAME_PARAM = "name";
    private static final String EVENT_VALUE_PARAM = "value";
    private static final String EVENT_COUNT_PARAM = "count";
    private static final String EVENT_MAX_PARAM = "max";
    private static final String EVENT_MIN_PARAM = "min";
    private static final String EVENT_SUM_PARAM = "sum";
    private static final String EVENT_TYPE_PARAM = "type";
    private static final String EVENT_STORAGE_TYPE_PARAM = "storage";
    private static final String EVENT_STORAGE_PROPERTY_PARAM = "property";
    private static final String EVENT_STORAGE_EVENT_PARAM = "event";
    private static final String EVENT_METADATA_PARAM = "metadata";
    private static final String EVENT_TYPE_INTERNAL_PARAM = "internal";
    private static final String EVENT_TYPE_USER_PARAM = "user";
    private static final String EVENT_TIMESTAMP_PARAM = "last_ts";
    private static final String EVENT_GROUP_INTERVAL_PARAM = "interval";
    private static final String EVENT_GROUP_INTERVAL_FROM_PARAM = "from";
    private static final String EVENT_GROUP_INTERVAL_TO_PARAM = "to";
    private static final String EVENT_GROUP_SESSION_COUNT = "session_count";
    private static final String EVENT_GROUP_SESSIONS = "sessions";

    private final SettingsPlugin settings;
    private final EventManager manager;
    private final ResourceParams params;

    /**
     * Events chosen for the last built body, paired with jsonToUpload, and passed back to the
     * manager on the next query so an unchanged list can be detected.
     */
    private List<Event> selectedEvents;
    private byte[] jsonToUpload;
    /**
     * Set from selectedEvents only when the answer is ok; volatile so another thread calling
     * getUploadedEvents sees the assignment.
     */
    private volatile List<Event> uploadedEvents;

    protected EventsUploadRequest(@NonNull final InstanceData instanceData,
                               @NonNull final NetworkManager networkManager,
                               @NonNull final ResourceParams params,
                               @NonNull final ApplicationModule.ApplicationStartConfig config,
                               @NonNull final SettingsPlugin settings,
                               @NonNull final EventManager manager) {
        super(instanceData, networkManager, config, new ConstantRequestData(EVENTS_METHOD_NAME, null));
        this.params = params;
        this.settings = settings;
        this.manager = manager;
    }

    @Override
    @NonNull
    public OkResponse execute() {
        try {
            // When no events are available, getEvents throws NoEventsException, which this catch
            // turns into an ok response if it propagates out of super.execute.
            return super.execute();
        } catch (final NoEventsException e) {
            // no events to upload is reported as an ok response
            return OkResponse.createOk(this);
        }
    }

    @Override
    @NonNull
    public String getApiNameForStatistics() {
        return "events";
    }

    @Override
    protected String getMethodName() {
        // For config id abc this gives instance/abc/events.
        return String.format("%s/%s/%s", "instance", config.getId(), EVENTS_METHOD_NAME);
    }

    @Override
    protected OkResponse parseJsonAnswer(final String data) {
        // Only an ok answer records the events; a failed one leaves uploadedEvents as it was.
        final OkResponse response = JsonParser.fromJson(data, OkResponse.class);
        if (response.isOk()) {
            // remember the events that have been sent
            uploadedEvents = selectedEvents;
        }
        return response;
    }

    @Nullable
    @Override
    protected byte[] getPostData() {
        final Integer maxFetchCount = settings.getMaxEventsPerUpload();
        // The setting can only raise the default: null gives 500, 300 gives 500, 800 gives 800.
        int maxCount = maxFetchCount == null ? DEFAULT_EVENTS_COUNT_TO_REQUEST : Math.max(DEFAULT_EVENTS_COUNT_TO_REQUEST, maxFetchCount);

        // Passing the previous selection lets the manager return the same list instance, and the
        // reference comparison below then reuses the cached body. Throws NoEventsException when
        // nothing is stored.
        final List<Event> newList = getEvents(maxCount, selectedEvents);
        // current list == events list, last json is good as well, use it
        if (newList == selectedEvents && jsonToUpload != null) {
            FileLog.v(LOG_TAG, "Use already prepared json (events (size: %d) are equal)", selectedEvents.size());
            return jsonToUpload;
        }

        // drop json data
        selectedEvents = null;
        jsonToUpload = null;

        // Same rule for the upload limit: null gives 200, 300 gives 300.
        int maxUpload = maxFetchCount == null ? DEFAULT_EVENTS_COUNT_TO_UPLOAD : Math.max(DEFAULT_EVENTS_COUNT_TO_UPLOAD, maxFetchCount);
        boolean useAggregation = settings.isFeatureEnabled("notify_use_aggregation");
        Long splitInterval = settings.getEventsSplitInterval();

        List<Event> events = newList;
        for (int i = 0; i < MAX_ITERATIONS; i++) {
            FileLog.v(LOG_TAG, "Query events params (to request: %d, to upload: %d, split: %s, aggregation: %s)",
                    maxCount,
                    maxUpload,
                    splitInterval,
                    useAggregation);

            final List<Event> leftEvents = new LinkedList<Event>();
            // EventFilter fills leftEvents through its second argument; that list, not the queried
            // one, becomes selectedEvents once the body fits.
            final List<EventGroup> groups = EventFilter.filter(events, leftEvents, new LinkedList<>(), splitInterval, maxUpload, useAggregation);
            if (groups.isEmpty()) {
                // An IllegalArgumentException is not a NoEventsException, so execute does not turn
                // it into an ok response.
                throw new IllegalArgumentException("Groups can't be empty");
            }

            try {
                final byte[] data = buildJsonData(groups);

                if (data.length < DEFAULT_BODY_SIZE) {
                    selectedEvents = leftEvents;
                    jsonToUpload = data;
                    return jsonToUpload;
                }
                // json is too big, request fewer events
                final int subtrahend = Math.max(data.length / DEFAULT_BODY_SIZE, EVENT_SIZE_DIVIDER);
                maxCount = maxCount / subtrahend;
                // Repeated division ends at 0, for example 500 halved nine times; the request then
                // fails instead of querying zero events.
                if (maxCount == 0) {
                    throw new ClientException("Failed to adjust json size", ClientException.ClientReason.DEFAULT);
                }
                // Queries afresh with the smaller count, passing null instead of the previous
                // selection; throws NoEventsException if the store has emptied meanwhile.
                events = getEvents(maxCount, null);
                FileLog.d(LOG_TAG, "Json data size: %d (max: %d, max count: %d)", data.length, DEFAULT_BODY_SIZE, maxCount);
            } catch (JSONException e) {
                // JSON and encoding failures are both rethrown as ClientException, so callers see
                // one exception type.
                throw new ClientException(e);
            } catch (UnsupportedEncodingException e) {
                throw new ClientException(e.toString(), ClientException.ClientReason.DEFAULT);
            }
        }
        // Reached only when 100 bodies in a row were too large.
        throw new ClientException("Failed to adjust json size (after all iterations)", ClientException.ClientReason.DEFAULT);
    }

    @NonNull
    private List<Event> getEvents(int count, List<Event> events) {
        final List<Event> newList = manager.queryTemporaryEventsSync(count, events);
        if (newList.isEmpty()) {
            FileLog.d(LOG_TAG, "There are no available events for upload");
            throw new NoEventsException();
        }
        return newList;
    }

    @Nullable
    public List<Event> getUploadedEvents() {
        return uploadedEvents;
    }

    static final class NoEventsException extends ClientException {

        NoEventsException() {
            super("No data for events request provided", ClientException.ClientReason.DEFAULT);
        }
    }

    private byte[] buildJsonData(final Collection<EventGroup> groups) throws JSONException, UnsupportedEncodingException {
        final JSONObject jsonObject = new JSONObject();
        final KeyValueStorage storage = appConfig.getDebugSettings();
        // Debug parameters need both the debug flag and a debug settings storage; otherwise the
        // common parameters are used.
        final boolean debugMode = appConfig.isDebugMode() && storage != null;
        if (debugMode) {
            InstanceRequest.putDebugCommonInstanceParams(jsonObject, config, settings, params, storage);
        } else {
            InstanceRequest.putCommonInstanceParams(jsonObject, config, settings, params);
        }
        putEvents(jsonObject, groups);
        // Encoded as UTF-8 so the size check in getPostData counts the bytes sent, not characters.
        return jsonObject.toString().getBytes("UTF-8");
    }

    /**
     * Writes a groups array in which each group carries its session ids, their count, a from/to
     * interval and its events.
     */
    private void putEvents(@NonNull final JSONObject jsonObject,
                           @NonNull final Collection<EventGroup> groups) throws JSONException {
        final JSONArray jsonGroups = new JSONArray();
        jsonObject.put(EVENTS_GROUPS_PARAM, jsonGroups);
        for (EventGroup group : groups) {
            final JSONObject jsonGroup = new JSONObject();
            jsonGroups.put(jsonGroup);
            final JSONArray sessions = new JSONArray();
            // Sessions are the tag map values and session_count is the map size, so the two always
            // agree.
            for (String item : group.tags.values()) {
                sessions.put(item);
            }
            jsonGroup.put(EVENT_GROUP_SESSIONS, sessions);
            jsonGroup.put(EVENT_GROUP_SESSION_COUNT, group.tags.size());

            final JSONObject interval = new JSONObject();
            jsonGroup.put(EVENT_GROUP_INTERVAL_PARAM, interval);
            interval.put(EVENT_GROUP_INTERVAL_FROM_PARAM, group.startTime);
            interval.put(EVENT_GROUP_INTERVAL_TO_PARAM, group.endTime);

            final JSONArray jsonEvents = new JSONArray();
            jsonGroup.put(EVENTS_EVENTS_IN_GROUP_PARAM, jsonEvents);
            for (Event event : group.events) {
                final JSONObject jsonEvent = new JSONObject();
                jsonEvents.put(jsonEvent);
                jsonEvent.put(EVENT_NAME_PARAM, event.key);
                if (event.value != null) {
                    jsonEvent.put(EVENT_VALUE_PARAM, event.value);
                }

                // type is internal or user and storage is property or event, each chosen from the
                // flags by Event helpers.
                if (Event.isInternal(event.flags)) {
                    jsonEvent.put(EVENT_TYPE_PARAM, EVENT_TYPE_INTERNAL_PARAM);
                } else {
                    jsonEvent.put(EVENT_TYPE_PARAM, EVENT_TYPE_USER_PARAM);
                }
                if (Event.isProperty(event.flags)) {
                    jsonEvent.put(EVENT_STORAGE_TYPE_PARAM, EVENT_STORAGE_PROPERTY_PARAM);
                } else {
                    jsonEvent.put(EVENT_STORAGE_TYPE_PARAM, EVENT_STORAGE_EVENT_PARAM);
                }
                // Timestamps of 0 or less are left out, while count is always written.
                if (event.timestamp > 0) {
                    jsonEvent.put(EVENT_TIMESTAMP_PARAM, event.timestamp);
                }
                jsonEvent.put(EVENT_COUNT_PARAM, event.count);
                if (event.sumValue != null) {
                    jsonEvent.put(EVENT_SUM_PARAM, event.sumValue);
                }
                if (event.maxValue != null) {
                    jsonEvent.put(EVENT_MAX_PARAM, event.maxValue);
                }
                if (event.minValue != null) {
                    jsonEvent.put(EVENT_MIN_PARAM, event.minValue);
                }
                if (!TextUtils.isEmpty(event.sessionId)) {
                    jsonEvent.put(EVENT_SESSION_PARAM, event.sessionId);
                }
                // Metadata that parses as a JSON object is nested as an object; otherwise the raw
                // string is sent, so malformed metadata does not fail the upload.
                if (!TextUtils.isEmpty(event.metadata)) {
                    try {
                        jsonEvent.put(EVENT_METADATA_PARAM, new JSONObject(event.metadata));
                    } catch (JSONException e) {
                        jsonEvent.put(EVENT_METADATA_PARAM, event.metadata);
                    }
                }
            }
        }
    }
}
