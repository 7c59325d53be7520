/*
 * Shows the internal state of one in-app item for debugging. invalidate reads the item key from
 * the launching intent, finds the matching InAppLogic in the manager's inAppItems map and hands it
 * to onNotifyInApp, which fills the text views. A pull-to-refresh repeats the same pass. Detailed
 * fields are filled only when the logic is in WaitingInAppState; for any other state just the key
 * and the state line are set. All times go through getFormatTime, which prints 0 or null as
 * "Zero".
 */
package ru.pelraro.lanrabex.debug.inapp;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.logic.InAppLogic;
import ru.pelraro.lanrabex.logic.helpers.InAppEventsHandler;
import ru.pelraro.lanrabex.logic.helpers.InAppTimeoutCalculator;
import ru.pelraro.lanrabex.logic.helpers.NotifyInAppLogicEventData;
import ru.pelraro.lanrabex.logic.managers.NotifyInAppManager;
import ru.pelraro.lanrabex.logic.managers.NotifyManagerImpl;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.state.inapp.WaitingInAppState;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyEventsHandlerData;
import ru.pelraro.notify.core.utils.FileLog;

public class InAppDebugActivity extends AppCompatActivity {

    private static final String LOG_TAG = "InAppDebugActivity";

    /**
     * View references filled in onCreate and rewritten on every invalidate pass.
     */
    TextView inAppId;
    LinearLayout firingTimes;
    TextView firingNearest;
    TextView stateCurrent;
    TextView stateDownloaded;
    TextView stateTriggered;
    TextView stateFiringTime;
    TextView stateContainsFiredEvents;
    TextView stateAllFiredEvents;
    SwipeRefreshLayout swipeRefresh;
    ListView eventsList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inapp_debug);

        inAppId = findViewById(R.id.inAppId);
        firingTimes = findViewById(R.id.firingTimes);
        firingNearest = findViewById(R.id.firingNearest);
        stateCurrent = findViewById(R.id.stateCurrent);
        stateDownloaded = findViewById(R.id.stateDownloaded);
        stateTriggered = findViewById(R.id.stateTriggered);
        stateFiringTime = findViewById(R.id.stateFiringTime);
        stateContainsFiredEvents = findViewById(R.id.stateContainsFiredEvents);
        stateAllFiredEvents = findViewById(R.id.stateAllFiredEvents);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        eventsList = findViewById(R.id.events);

        // The first fill happens before the refresh listener is set; each later pull re-reads the
        // state on the spot and then clears the spinner, since invalidate does its work
        // synchronously.
        invalidate();

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                invalidate();
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    private void invalidate() {
        Bundle bundle = getIntent().getExtras();
        // The key comes from InAppListActivity under BUNDLE_INAPPID_KEY; if no logic matches it,
        // an error is logged and the screen keeps its previous contents.
        String notifyInAppKey = bundle.getString(InAppListActivity.BUNDLE_INAPPID_KEY);
        InAppLogic inAppLogic = getInAppLogic(notifyInAppKey);
        if (inAppLogic == null) {
            FileLog.e(LOG_TAG, "InAppLogic for %s is null", notifyInAppKey);
            return;
        }
        // Any exception while reading the state, including the reflective ones declared by
        // onNotifyInApp or a failed cast, is logged instead of ending the activity; views set
        // before the failure keep their new text.
        try {
            onNotifyInApp(inAppLogic);
        } catch (Exception e) {
            FileLog.e(LOG_TAG, e, "Error while show inapp debug info");
        }
    }

    /**
     * The key and state line are set first, so they show for any state.
     */
    private void onNotifyInApp(InAppLogic inAppLogic) throws IllegalAccessException, NoSuchFieldException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException {
        inAppId.setText(inAppLogic.logicData.getKey());
        NotifyLogicState logicState = inAppLogic.logicState;
        stateCurrent.setText("State: " + logicState.state);

        if (logicState instanceof WaitingInAppState) {
            WaitingInAppState uncheckedLogicState = (WaitingInAppState) logicState;
            // Each piece of state is put into this map under a name and read back below with a
            // cast, so a key or type mismatch surfaces as an exception caught in invalidate.
            Map<String, Object> reflected = new HashMap<>();
            reflected.put("allDownload", uncheckedLogicState.contentDownloaded);
            reflected.put("notifyFireHandler", uncheckedLogicState.fireHandler);
            reflected.put("notifyFireHandlerData", uncheckedLogicState.fireHandler);
            reflected.put("notifyInAppEventsHandler", uncheckedLogicState.eventsHandler);

            InAppTimeoutCalculator fireHandler = uncheckedLogicState.fireHandler;
            reflected.put("notifyFireHandlerData", fireHandler.fireHandlerData);
            reflected.put("timestamps", fireHandler.fireHandlerData.timestamps);

            InAppEventsHandler eventsHandler = uncheckedLogicState.eventsHandler;
            reflected.put("data", eventsHandler.eventsHandlerData);
            // The value is read back below as a Long, and null or 0 prints as "Zero".
            reflected.put("triggerTime", eventsHandler.getCheckTime());

            boolean allDownload = (boolean) reflected.get("allDownload");
            stateDownloaded.setText("Content downloaded: " + allDownload);

            InAppTimeoutCalculator notifyInAppFireHandler = (InAppTimeoutCalculator) reflected.get("notifyFireHandler");
            firingNearest.setText("Nearest fire time: " + getFormatTime(notifyInAppFireHandler.getNextShowTime()));

            List<Long> timestamps = (List<Long>) reflected.get("timestamps");
            // Old rows are cleared first so a refresh does not append duplicates; one TextView is
            // then added for each stored timestamp.
            firingTimes.removeAllViews();
            for (Long timestamp : timestamps) {
                TextView textView = new TextView(InAppDebugActivity.this);
                textView.setText(getFormatTime(timestamp));
                firingTimes.addView(textView);
            }

            InAppEventsHandler notifyInAppEventsHandler = (InAppEventsHandler) reflected.get("notifyInAppEventsHandler");
            stateFiringTime.setText("Firing time: " + getFormatTime((Long) reflected.get("triggerTime")));
            stateTriggered.setText("All events completed: " + notifyInAppEventsHandler.canFire());

            NotifyEventsHandlerData notifyEventsHandlerData = (NotifyEventsHandlerData) reflected.get("data");
            // True only when the list is non-empty and its last event has a fired time.
            stateContainsFiredEvents.setText("Contains fired events: " + (notifyEventsHandlerData.orderedEvents.size() != 0
                    && notifyEventsHandlerData.orderedEvents.get(notifyEventsHandlerData.orderedEvents.size() - 1).firedTime != null));

            // True when the list is empty or its first event has a fired time; only that one entry
            // is checked.
            stateAllFiredEvents.setText("All fired events: " + (notifyEventsHandlerData.orderedEvents.size() == 0
                    || notifyEventsHandlerData.orderedEvents.get(0).firedTime != null));


            List<String> rawEvents = new ArrayList<>(notifyEventsHandlerData.orderedEvents.size());

            for (NotifyInAppLogicEventData event : notifyEventsHandlerData.orderedEvents) {
                // An empty event value is shown as "<any value>".
                String value = TextUtils.isEmpty(event.value) ? "<any value>" : event.value;
                // An unfired event counts as time 0, so "Fired at" shows "Zero" and "Triggered at"
                // formats the bare timeout as a date. For example, fired at 1,000 ms with timeout
                // 500 gives a trigger time of 1,500 ms, while unfired with timeout 0 gives "Zero".
                long l = event.firedTime == null ? 0 : event.firedTime;
                rawEvents.add(event.name + " (" + value + ")" + "\nFired at: " + getFormatTime(l) + "\nTriggered at: " + getFormatTime(l + event.timeout));
            }

            eventsList.setAdapter(getAdapter(rawEvents));
        }
    }

    /**
     * Copies the strings into an array in iteration order and wraps them in an adapter with one
     * text line per item.
     */
    private ArrayAdapter<String> getAdapter(Collection<String> rawEvents) {
        List<String> strings = new ArrayList<>(rawEvents);
        String[] events = new String[strings.size()];
        for(int i = 0; i < strings.size(); i++) {
            events[i] = strings.get(i);
        }
        return new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, events);
    }

    /**
     * Null and 0 both print "Zero"; any other value is taken as epoch milliseconds and formatted
     * with a short date and medium time in the default locale.
     */
    private String getFormatTime(Long time) {
        if (time == null || time == 0) {
            return "Zero";
        }
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(time);
    }

    @Nullable
    private InAppLogic getInAppLogic(String key) {
        final NotifyManagerImpl manager = (NotifyManagerImpl) NotificationFactory.get(this).getNotifyManagerDebug();
        try {
            NotifyInAppManager inAppManager = manager.inAppManager;
            FileLog.e("NotifyInAppManager", "Use method *getInAppObjectContainer* only in debug!");
            return inAppManager.inAppItems.get(key);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
