/*
 * Shows the debug state of one in-app or banner logic, chosen by the "id_key" and "item_type"
 * extras that ItemListDebugActivity supplies. onCreate binds the views and calls loadLogic, and
 * each swipe refresh calls it again. loadLogic finds the logic in NotifyManagerImpl's maps, and
 * showLogic fills in the key and state name. For the two waiting states, it reads further fields
 * from a map the state fills through putDebugData. A lookup or display failure is logged with
 * FileLog, and views not yet set keep their previous text.
 */
package ru.pelraro.lanrabex.debug.common;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.debug.R;
import ru.pelraro.lanrabex.logic.BaseNotifyLogic;
import ru.pelraro.lanrabex.logic.helpers.NotifyInAppEventsHandler;
import ru.pelraro.lanrabex.logic.helpers.NotifyInAppFireHandler;
import ru.pelraro.lanrabex.logic.helpers.NotifyInAppLogicEventData;
import ru.pelraro.lanrabex.logic.managers.NotifyManagerImpl;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.state.banner.NotifyBannerStateWaiting;
import ru.pelraro.lanrabex.logic.state.inapp.NotifyInAppStateWaiting;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyEventsHandlerData;
import ru.pelraro.notify.core.utils.FileLog;

public class ItemDebugActivity extends AppCompatActivity {

    /**
     * Views bound once in onCreate and overwritten on each load; a state that is not waiting sets
     * only keyView and stateView.
     */
    LinearLayout firingTimesLayout;
    TextView nearestFireView;
    TextView keyView;
    TextView stateView;
    TextView downloadedView;
    TextView triggeredView;
    TextView containsFiredView;
    TextView allFiredView;
    SwipeRefreshLayout refreshLayout;
    ListView eventsList;
    TextView firingTimeView;

    private void loadLogic(){
        String key = getIntent().getExtras().getString("id_key");
        BaseNotifyLogic result = findLogic(key);
        // A null result covers an unknown item_type, a key absent from the map, and a lookup that
        // threw.
        if(result == null) {
            FileLog.e("InAppDebugActivity", "Logic for %s is null", key);
            return;
        }
        // The debug map is read through unchecked casts, so a missing or differently typed entry
        // throws here and is logged instead of crashing the screen.
        try {
            showLogic(result);
        }catch (Exception e) {
            FileLog.e("InAppDebugActivity", e, "Error while show item debug info");
        }
    }

    private void showBannerState(NotifyBannerStateWaiting state) {
        Map<String, Object> debugData = new HashMap<>();
        state.putDebugData(debugData);
        // A missing "allDownload" entry shows as "Content downloaded: null".
        final Boolean allDownloaded = (Boolean) debugData.get("allDownload");
        downloadedView.setText("Content downloaded: " + allDownloaded);
    }

    /**
     * Expects the map keys "allDownload", "notifyFireHandler", "timestamps",
     * "notifyInAppEventsHandler", "triggerTime" and "data".
     */
    private void showInAppState(NotifyInAppStateWaiting state) {
        Map<String, Object> debugData = new HashMap<>();
        state.putDebugData(debugData);
        final Boolean allDownloaded = (Boolean) debugData.get("allDownload");
        downloadedView.setText("Content downloaded: " + allDownloaded);

        final NotifyInAppFireHandler fireHandler = (NotifyInAppFireHandler) debugData.get("notifyFireHandler");
        nearestFireView.setText("Nearest fire time: " + formatTime(fireHandler.getNearestFireTime()));
        final List<Long> timestamps = (List<Long>) debugData.get("timestamps");
        // Cleared first so that a refresh replaces the timestamp rows instead of adding them
        // again.
        firingTimesLayout.removeAllViews();
        for(Long timestamp:  timestamps){
            TextView textView = new TextView(ItemDebugActivity.this);
            textView.setText(formatTime(timestamp));
            firingTimesLayout.addView(textView);
        }

        final NotifyInAppEventsHandler eventsHandler =
                (NotifyInAppEventsHandler) debugData.get("notifyInAppEventsHandler");
        final Long firingTime = (Long) debugData.get("triggerTime");
        firingTimeView.setText("Firing time: " + formatTime(firingTime));
        triggeredView.setText("All events completed: " + eventsHandler.checkComplete());
        final NotifyEventsHandlerData eventsHandlerData = (NotifyEventsHandlerData) debugData.get("data");
        containsFiredView.setText("Contains fired events: " + eventsHandlerData.containsFiredEvents());
        allFiredView.setText("All fired events: " + eventsHandlerData.isAllEventFired());
        List<String> eventsListStrings = new ArrayList<>(eventsHandlerData.getEvents().size());
        for(NotifyInAppLogicEventData event : eventsHandlerData.getEvents()) {
            // An empty or null event value is shown as "<any value>".
            String value = TextUtils.isEmpty(event.getValue()) ? "<any value>" : event.getValue();
            // An event that has not fired counts as 0, which formatTime shows as "Zero", for both
            // its fired and its trigger time.
            long firedTime = event.getFiredTime() == null ? 0 : event.getFiredTime();
            // The trigger time is the fired time plus the event timeout, for example fired at
            // 1,000,000 with timeout 60,000 gives 1,060,000 before formatting.
            eventsListStrings.add(event.getName() + " (" + value + ")\n" +
                    "Fired at: " + formatTime(firedTime) + "\n" +
                    "Triggered at: " + formatTime(event.getFiredTime() == null ? 0L : firedTime + event.getTimeout()));

        }
        eventsList.setAdapter(createAdapter(eventsListStrings));
    }

    private void showLogic(BaseNotifyLogic result) {
        keyView.setText(result.getData().getKey());
        NotifyLogicState state = result.getCurrentState();
        stateView.setText("State: " + state.getName());

        // Other states show only the key and the state name.
        if(state instanceof NotifyInAppStateWaiting) {
            showInAppState((NotifyInAppStateWaiting) state);
        }else if(state instanceof NotifyBannerStateWaiting) {
            showBannerState((NotifyBannerStateWaiting) state);
        }
    }

    /**
     * Copies the collection into an array in iteration order for the array-based ArrayAdapter
     * constructor.
     */
    private ArrayAdapter<String> createAdapter(Collection<String> collection) {
        List<String> list = new ArrayList<>(collection);
        String[] val = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            val[i] = list.get(i);
        }
        return new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1,
                val);
    }

    private String formatTime(Long time) {
        // Treats null and 0 alike as "Zero"; any other value is formatted with a short date and
        // medium time in the default locale.
        if(time == null || time == 0)
            return "Zero";
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(time);
    }

    @Nullable
    private BaseNotifyLogic findLogic(String keyId) {
        // As in the other debug screens, the cast is outside the try; only the map lookups are
        // guarded.
        final NotifyManagerImpl notifyManagerImpl = (NotifyManagerImpl) NotificationFactory.get(this).getNotifyManagerDebug();
        try {
            // item_type must be "inapp" or "banner"; any other value, or none, finds nothing.
            String type = getIntent().getStringExtra("item_type");
            if("inapp".equals(type)) {
                return (BaseNotifyLogic) notifyManagerImpl.getInAppManager().getInAppLogics().get(keyId);
            }

            if("banner".equals(type)) {
                return (BaseNotifyLogic) notifyManagerImpl.getBannerManager().getBannerLogics().get(keyId);
            }

            return null;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_debug);

        keyView = findViewById(R.id.itemId);
        firingTimesLayout = findViewById(R.id.firingTimes);
        nearestFireView = findViewById(R.id.firingNearest);
        stateView = findViewById(R.id.stateCurrent);
        downloadedView = findViewById(R.id.stateDownloaded);
        triggeredView = findViewById(R.id.stateTriggered);
        firingTimeView = findViewById(R.id.stateFiringTime);
        containsFiredView = findViewById(R.id.stateContainsFiredEvents);
        allFiredView = findViewById(R.id.stateAllFiredEvents);
        refreshLayout = findViewById(R.id.swipeRefresh);
        eventsList = findViewById(R.id.events);

        loadLogic();

        // The reload runs synchronously, so the spinner is stopped only after the views are
        // refilled.
        refreshLayout.setOnRefreshListener(() -> {
            loadLogic();
            refreshLayout.setRefreshing(false);
        });
    }
}
