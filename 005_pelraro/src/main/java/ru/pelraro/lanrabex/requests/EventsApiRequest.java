/*
 * Builds the POST body that uploads stored temporary events to the per-instance events endpoint,
 * and records which events were sent once the server answers OK. getPostData queries events
 * through EventManager, groups them with EventFilter, and serialises the groups with the common
 * instance parameters into UTF-8 JSON. It shrinks the query until the body fits under the size
 * limit. The chosen list and its bytes are cached in fields so a later call can reuse them, and
 * parseJsonAnswer copies that list into uploadedEvents. An empty event store ends as an OK
 * response rather than an error.
 */
package ru.pelraro.lanrabex.requests;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.NotifyResourceParams;
import ru.pelraro.lanrabex.requests.response.EventsApiResponse;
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
import ru.pelraro.notify.core.utils.ServerException;
import ru.pelraro.notify.core.utils.json.JsonParseException;
import ru.pelraro.notify.core.utils.json.JsonParser;

/**
 * Holds per-request state across calls: parseJsonAnswer can only publish a list that an earlier
 * successful getPostData stored in selectedEvents, otherwise it publishes null.
 */
public class EventsApiRequest extends NotifyApiRequestBase<EventsApiResponse>
{

    // region CONSTANTS
    private final static String LOG_TAG = "EventsApiRequest";

    // количество запрашиваемых событий
    private static final int DEFAULT_EVENTS_COUNT_TO_REQUEST = 500;

    // количество отправляемых событий
    private static final int DEFAULT_EVENTS_COUNT_TO_UPLOAD = 200;

    // максимальный размер пэйлоада
    private static final int DEFAULT_BODY_SIZE = 500000;

    // делитель для размера события
    private static final int EVENT_SIZE_DIVIDER = 2;

    // количество итераций для подгонки пэйлоада
    private static final int MAX_ITERATIONS = 100;
    // endregion

    // region PRIVATE FIELDS
    private final static String EVENTS_METHOD_NAME = "events";

    /**
     * JSON keys written by putEvents; event objects and property objects share the "name" and
     * "value" keys.
     */
    private final static String EVENT_SESSION_PARAM = "last_session";
    private final static String EVENTS_GROUPS_PARAM = "groups";
    private final static String EVENTS_EVENTS_IN_GROUP_PARAM = "events";
    private final static String EVENT_NAME_PARAM = "name";
    private final static String EVENT_VALUE_PARAM = "value";
    private final static String EVENT_PROPERTIES_PARAM = "properties";
    private final static String EVENT_PROPERTIES_NAME_PARAM = "name";
    private final static String EVENT_PROPERTIES_VALUE_PARAM = "value";
    private final static String EVENT_COUNT_PARAM = "count";
    private final static String EVENT_MAX_PARAM = "max";
    private final static String EVENT_MIN_PARAM = "min";
    private final static String EVENT_SUM_PARAM = "sum";
    /**
     * "type" takes internal or user from Event.hasFlagOne, and "storage" takes property or event
     * from Event.hasFlagTwo; both keys are written for every event.
     */
    private final static String EVENT_TYPE_PARAM = "type";
    private final static String EVENT_STORAGE_TYPE_PARAM = "storage";
    private final static String EVENT_STORAGE_PROPERTY_PARAM = "property";
    private final static String EVENT_STORAGE_EVENT_PARAM = "event";
    private final static String EVENT_METADATA_PARAM = "metadata";
    private final static String EVENT_TYPE_INTERNAL_PARAM = "internal";
    private final static String EVENT_TYPE_USER_PARAM = "user";
    /**
     * last_ts is written only for positive timestamps.
     */
    private final static String EVENT_TIMESTAMP_PARAM = "last_ts";

    /**
     * Group-level keys: each group carries its session ids, how many there are, and a from/to
     * interval object.
     */
    private final static String EVENT_GROUP_INTERVAL_PARAM = "interval";
    private final static String EVENT_GROUP_INTERVAL_FROM_PARAM = "from";
    private final static String EVENT_GROUP_INTERVAL_TO_PARAM = "to";
    private final static String EVENT_GROUP_SESSION_COUNT = "session_count";
    private final static String EVENT_GROUP_SESSIONS = "sessions";

    /**
     * Source of temporary events, queried on every getEvents call.
     */
    @NonNull
    private final EventManager manager;
    @NonNull
    private final NotifyResourceParams params;
    /**
     * Read afresh at each getPostData call for the upload limit, split interval and aggregation
     * flag, and also handed to the instance parameter helpers.
     */
    @NonNull
    private final NotifyApiSettings settings;

    /**
     * Written in parseJsonAnswer and read through getUploadedEvents, possibly on another thread,
     * hence volatile; null until an OK answer arrives.
     */
    @Nullable
    private volatile List<Event> uploadedEvents;

    // данные для запроса
    private List<Event> selectedEvents;
    /**
     * selectedEvents and jsonToUpload are set together on success and cleared together before a
     * rebuild. The cached bytes are returned only when a query yields the same list instance as
     * selectedEvents.
     */
    private byte[] jsonToUpload;
    // endregion

    // region INIT
    protected EventsApiRequest(@NonNull InstanceData instanceData,
                               @NonNull NetworkManager networkManager,
                               @NonNull NotifyResourceParams params,
                               @NonNull ApplicationModule.ApplicationStartConfig config,
                               @NonNull NotifyApiSettings settings,
                               @NonNull EventManager eventsManager)
    {
        super(instanceData, networkManager, config, new ConstantRequestData(EVENTS_METHOD_NAME, null));

        this.params = params;
        this.settings = settings;
        this.manager = eventsManager;
    }
    // endregion

    // region EXECUTE
    @Override
    @NonNull
    public EventsApiResponse execute() throws NoSuchAlgorithmException, IllegalArgumentException,
            ClientException, ServerException, IOException
    {
        // getEvents throws EmptyEventsException when the store has nothing to send; catching it
        // here turns an empty queue into an OK response instead of a client error.
        try
        {
            return super.execute();
        }
        catch (EmptyEventsException exception)
        {
            return EventsApiResponse.createOk(this);
        }
    }

    @NonNull
    @Override
    public String getApiNameForStatistics()
    {
        return EVENTS_METHOD_NAME;
    }

    @Override
    public String getMethodName()
    {
        // For a config id "abc" this gives "instance/abc/events".
        return String.format("%s/%s/%s", "instance", config.getId(), EVENTS_METHOD_NAME);
    }

    @Override
    protected EventsApiResponse parseJsonAnswer(String body) throws JsonParseException
    {
        final EventsApiResponse response = JsonParser.fromJson(body, EventsApiResponse.class);

        // Only an OK answer marks the selection as uploaded; an error answer leaves uploadedEvents
        // at its earlier value.
        if (response.isOk())
        {
            uploadedEvents = selectedEvents;
        }

        return response;
    }

    /**
     * Extends ClientException so it passes through the same throws clauses, while execute catches
     * this type alone to tell "nothing to send" apart from real client failures.
     */
    static class EmptyEventsException extends ClientException
    {

        EmptyEventsException()
        {
            super("No data for events request provided", ClientReason.DEFAULT);
        }

    }
    // endregion

    // region POST DATA
    @Nullable
    @Override
    public byte[] getPostData() throws ClientException
    {
        // количество запрашиваемых событий
        int eventsToRequest;
        // A configured maximum can only raise the defaults: 300 gives 500 to request and 300 to
        // upload, 1000 gives 1000 for both, and null keeps 500 and 200.
        final Integer maxEventsPerUpload = settings.getMaxEventsPerUpload();
        if (maxEventsPerUpload == null)
        {
            eventsToRequest = DEFAULT_EVENTS_COUNT_TO_REQUEST;
        }
        else
        {
            eventsToRequest = Math.max(DEFAULT_EVENTS_COUNT_TO_REQUEST, maxEventsPerUpload);
        }

        // The previous selection is passed to the query as lastSessions; the query throws
        // EmptyEventsException if it returns no events.
        List<Event> events = getEvents(eventsToRequest, selectedEvents);

        // Reference comparison, not content equality: the cached body is reused only if the
        // manager hands back the very list stored last time.
        if (events == selectedEvents && jsonToUpload != null)
        {
            FileLog.v(LOG_TAG, "Use already prepared json (events (size: %d) are equal)", selectedEvents.size());
            return jsonToUpload;
        }

        // The cache is cleared before rebuilding, so an exception below leaves no stale list and
        // byte pair behind.
        selectedEvents = null;
        jsonToUpload = null;

        // количество отправляемых событий
        int eventsToUpload;
        if (maxEventsPerUpload == null)
        {
            eventsToUpload = DEFAULT_EVENTS_COUNT_TO_UPLOAD;
        }
        else
        {
            eventsToUpload = Math.max(DEFAULT_EVENTS_COUNT_TO_UPLOAD, maxEventsPerUpload);
        }

        // получаем настройки
        final boolean aggregation = settings.isFeatureEnabled("notify_use_aggregation");
        // Aggregation and split interval stay fixed for all passes; only the requested count
        // shrinks between them.
        final Long eventsSplitInterval = settings.getEventsSplitInterval();

        // Each pass filters, serialises and measures. A body that is too large lowers
        // eventsToRequest and re-queries, while eventsToUpload stays the same.
        for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++)
        {
            // делаем запрос
            FileLog.v(LOG_TAG, "Query events params (to request: %d, to upload: %d, split: %s, aggregation: %s)",
                    eventsToRequest, eventsToUpload, eventsSplitInterval, aggregation);
            // filterEvents fills this list through its second argument, and it becomes
            // selectedEvents on success; the third list is created fresh and not kept.
            final List<Event> unusedEvents = new LinkedList<Event>();
            final List<EventGroup> groups = EventFilter.filterEvents(events, unusedEvents,
                    new LinkedList<Event>(), eventsSplitInterval, eventsToUpload, aggregation);

            // An empty grouping raises an unchecked IllegalArgumentException, which escapes
            // execute, unlike the ClientException paths.
            if (groups.isEmpty())
            {
                throw new IllegalArgumentException("Groups can't be empty");
            }

            try
            {
                final byte[] result = buildJsonData(groups);
                final int serverBodySize = DEFAULT_BODY_SIZE;
                // The limit applies to UTF-8 byte length and must be strictly below 500000.
                if (result.length < serverBodySize)
                {
                    // в этой итерации нам повезло, подготавливаем данные для отправки и выходим
                    selectedEvents = unusedEvents;
                    jsonToUpload = result;
                    return jsonToUpload;
                }

                // The divisor is at least 2 and grows with the overshoot. At 1,200,000 bytes,
                // 1,200,000/500,000 = 2 halves 500 to 250. At 2,600,000 bytes it is 5, cutting 500
                // to 100. At 600,000 bytes it is 1, which is raised to 2.
                int correction = Math.max(result.length / serverBodySize, EVENT_SIZE_DIVIDER);
                eventsToRequest /= correction;
                // Integer division reaches zero, for example 1/2 = 0, once no smaller request is
                // possible.
                if (eventsToRequest == 0)
                {
                    throw new ClientException("Failed to adjust json size", ClientException.ClientReason.DEFAULT);
                }

                // The re-query passes null instead of the previous selection. If the store has
                // since emptied, getEvents throws EmptyEventsException and execute reports OK.
                events = getEvents(eventsToRequest, null);

                FileLog.d(LOG_TAG, "Json data size: %d (max: %d, max count: %d)",
                        result.length, serverBodySize, eventsToRequest);
            }
            catch (JSONException exception)
            {
                // JSON building failures surface as ClientException wrapping the original
                // exception.
                throw new ClientException(exception);
            }
            catch(UnsupportedEncodingException exception)
            {
                // An encoding failure is reported through its message text only.
                throw new ClientException(exception.toString(), ClientException.ClientReason.DEFAULT);
            }
        }

        throw new ClientException("Failed to adjust json size (after all iterations)",
                ClientException.ClientReason.DEFAULT);
    }

    @NonNull
    private List<Event> getEvents(int limit, List<Event> lastSessions) throws EmptyEventsException
    {
        // An empty result is turned into EmptyEventsException, so callers never receive an empty
        // list.
        final List<Event> events = manager.queryTemporaryEventsSync(limit, lastSessions);
        if (events.isEmpty())
        {
            FileLog.d(LOG_TAG, "There are no available events for upload");
            throw new EmptyEventsException();
        }
        return events;
    }

    @Nullable
    public List<Event> getUploadedEvents()
    {
        // Null until an OK answer has been parsed; after that it is the list stored by the last
        // successful getPostData.
        return uploadedEvents;
    }

    private byte[] buildJsonData(Collection<EventGroup> groups) throws JSONException, UnsupportedEncodingException
    {
        final JSONObject root = new JSONObject();

        // The debug parameter variant is used only when debug mode is on and debug settings exist;
        // otherwise the common parameters are written.
        final KeyValueStorage debugSettings = appConfig.getDebugSettings();
        if (appConfig.isDebugMode() && debugSettings != null)
        {
            InstanceApiRequest.putDebugCommonInstanceParams(root, config, settings, params, debugSettings);
        }
        else
        {
            InstanceApiRequest.putCommonInstanceParams(root, config, settings, params);
        }

        // Events go into the same root object after the instance parameters, so both count toward
        // the size limit.
        putEvents(root, groups);

        // getPostData measures these bytes against the body size limit.
        return root.toString().getBytes("UTF-8");
    }

    private void putEvents(@NonNull JSONObject root, @NonNull Collection<EventGroup> groups) throws JSONException
    {
        final JSONArray groupsArray = new JSONArray();
        root.put(EVENTS_GROUPS_PARAM, groupsArray);

        for (EventGroup inGroup : groups)
        {
            final JSONObject group = new JSONObject();
            groupsArray.put(group);

            final JSONArray sessions = new JSONArray();
            // Session ids come from the values of inGroup.ids, and session_count is its size, so
            // the count matches the length of the sessions array.
            for (String sessionId : inGroup.ids.values())
            {
                sessions.put(sessionId);
            }
            group.put(EVENT_GROUP_SESSIONS, sessions);
            group.put(EVENT_GROUP_SESSION_COUNT, inGroup.ids.size());

            final JSONObject interval = new JSONObject();
            group.put(EVENT_GROUP_INTERVAL_PARAM, interval);
            // The group interval is written as the group's start and end timestamps.
            interval.put(EVENT_GROUP_INTERVAL_FROM_PARAM, inGroup.startTimestamp);
            interval.put(EVENT_GROUP_INTERVAL_TO_PARAM, inGroup.endTimestamp);

            final JSONArray events = new JSONArray();
            group.put(EVENTS_EVENTS_IN_GROUP_PARAM, events);

            for (Event event : inGroup.events)
            {
                final JSONObject data = new JSONObject();
                events.put(data);

                // The event key is written unconditionally; value is added only when non-null.
                data.put(EVENT_NAME_PARAM, event.key);

                if (event.value != null)
                {
                    data.put(EVENT_VALUE_PARAM, event.value);
                }

                // A null or empty property list omits the properties key entirely rather than
                // sending an empty array.
                if (event.properties != null && !event.properties.isEmpty())
                {
                    final JSONArray properties = new JSONArray();
                    for (Event.Property property : event.properties)
                    {
                        final JSONObject propertyData = new JSONObject();
                        // A property whose name and value are both null is still sent, as an empty
                        // object.
                        if (property.name != null)
                        {
                            propertyData.put(EVENT_PROPERTIES_NAME_PARAM, property.name);
                        }
                        if (property.value != null)
                        {
                            propertyData.put(EVENT_PROPERTIES_VALUE_PARAM, property.value);
                        }
                        properties.put(propertyData);
                    }
                    data.put(EVENT_PROPERTIES_PARAM, properties);
                }

                if (Event.hasFlagOne(event.flags))
                {
                    data.put(EVENT_TYPE_PARAM, EVENT_TYPE_INTERNAL_PARAM);
                }
                else
                {
                    data.put(EVENT_TYPE_PARAM, EVENT_TYPE_USER_PARAM);
                }

                if (Event.hasFlagTwo(event.flags))
                {
                    data.put(EVENT_STORAGE_TYPE_PARAM, EVENT_STORAGE_PROPERTY_PARAM);
                }
                else
                {
                    data.put(EVENT_STORAGE_TYPE_PARAM, EVENT_STORAGE_EVENT_PARAM);
                }

                // Zero or negative timestamps are left out of the event object.
                if (event.timestamp > 0)
                {
                    data.put(EVENT_TIMESTAMP_PARAM, event.timestamp);
                }

                // count is always written, unlike sum, max and min, which appear only when
                // non-null.
                data.put(EVENT_COUNT_PARAM, event.count);

                if (event.sumValue != null)
                {
                    data.put(EVENT_SUM_PARAM, event.sumValue);
                }

                if (event.maxValue != null)
                {
                    data.put(EVENT_MAX_PARAM, event.maxValue);
                }

                if (event.minValue != null)
                {
                    data.put(EVENT_MIN_PARAM, event.minValue);
                }

                // A null or empty session id omits last_session.
                if (!TextUtils.isEmpty(event.sessionId))
                {
                    data.put(EVENT_SESSION_PARAM, event.sessionId);
                }

                final String metadata = event.metadata;
                if (!TextUtils.isEmpty(metadata))
                {
                    // Text that parses as a JSON object, such as {"a":1}, is nested as an object;
                    // arrays or plain text raise JSONException and fall back to the string form.
                    try
                    {
                        final JSONObject metadataObject = new JSONObject(metadata);
                        data.put(EVENT_METADATA_PARAM, metadataObject);
                    }
                    catch (JSONException jsonException)
                    {
                        // метаданные не являются JSON-объектом, передаём их строкой
                        data.put(EVENT_METADATA_PARAM, metadata);
                    }
                }
            }
        }
    }
    // endregion

}
