/*
 * Shows the internal state of one in-app object, whose id arrives in the intent extras under
 * InAppListActivity.BUNDLE_INAPPID_KEY. invalidate looks up the object's DefaultNotifyLogic in the
 * in-app manager's logics map and, if it finds one, onNotifyInApp fills the text views. A
 * swipe-to-refresh gesture repeats the same lookup and fill. Download status, show times, trigger
 * time and the per-event list appear only when the state is an InAppStateWaiting; other states
 * show just the key and the state name.
 */
package ru.pelraro.lanrabex.debug.inapp;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.logic.DefaultNotifyLogic;
import ru.pelraro.lanrabex.logic.NotifyPushManager;
import ru.pelraro.lanrabex.logic.events.InAppEventsHandler;
import ru.pelraro.lanrabex.logic.events.ShowDelayCalculator;
import ru.pelraro.lanrabex.logic.events.TriggerEvent;
import ru.pelraro.lanrabex.factory.NotifyInAppManager;
import ru.pelraro.lanrabex.inapp.cache.InAppBatch;
import ru.pelraro.lanrabex.state.NotifyState;
import ru.pelraro.lanrabex.inapp.state.InAppStateWaiting;
import ru.pelraro.notify.core.utils.FileLog;

public class InAppDebugActivity extends AppCompatActivity {

	private static final String LOG_TAG = "InAppDebugActivity";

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

		inAppId = (TextView) findViewById(R.id.inAppId);
		firingTimes = (LinearLayout) findViewById(R.id.firingTimes);
		firingNearest = (TextView) findViewById(R.id.firingNearest);
		stateCurrent = (TextView) findViewById(R.id.stateCurrent);
		stateDownloaded = (TextView) findViewById(R.id.stateDownloaded);
		stateTriggered = (TextView) findViewById(R.id.stateTriggered);
		stateFiringTime = (TextView) findViewById(R.id.stateFiringTime);
		stateContainsFiredEvents = (TextView) findViewById(R.id.stateContainsFiredEvents);
		stateAllFiredEvents = (TextView) findViewById(R.id.stateAllFiredEvents);
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
		eventsList = (ListView) findViewById(R.id.events);

		// The first fill runs before the refresh listener is attached, so the screen has data
		// without a swipe.
		invalidate();

		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				invalidate();
				// The spinner is stopped right after invalidate returns, because invalidate does
				// all its work before returning.
				swipeRefresh.setRefreshing(false);
			}
		});
	}

	private void invalidate() {
		final Bundle extras = getIntent().getExtras();
		final String id = extras.getString(InAppListActivity.BUNDLE_INAPPID_KEY);

		DefaultNotifyLogic inAppLogic = getInAppLogic(id);
		if (inAppLogic == null) {
			FileLog.e(LOG_TAG, "InAppLogic for %s is null", id);

		} else {
			// An exception while filling the views is logged, not thrown, so views set before the
			// failure keep their new text.
			try {
				onNotifyInApp(inAppLogic);
			} catch (Exception e) {
				FileLog.e(LOG_TAG, e, "Error while show inapp debug info");
			}
		}
	}

	private void onNotifyInApp(DefaultNotifyLogic inAppLogic) {
		inAppId.setText(inAppLogic.inAppObject.getKey());

		NotifyState state = inAppLogic.state;
		stateCurrent.setText("State: " + state.state);

		if (state instanceof InAppStateWaiting) {
			InAppStateWaiting inAppStateWaiting = (InAppStateWaiting) state;

			// Each value is stored in this map under a string key and later read back with a cast
			// to its own type. A cast that does not match would throw, and invalidate would catch
			// and log it.
			Map<String, Object> data = new HashMap<>();

			data.put("allDownload", inAppStateWaiting.allContentDownloaded);
			data.put("notifyFireHandler", inAppStateWaiting.fireHandler);
			data.put("notifyFireHandlerData", inAppStateWaiting.fireHandler);
			data.put("notifyInAppEventsHandler", inAppStateWaiting.eventHandler);

			data.put("notifyFireHandlerData", inAppStateWaiting.fireHandler.showHistory);
			data.put("timestamps", inAppStateWaiting.fireHandler.showHistory.timestamp);

			data.put("data", inAppStateWaiting.eventHandler.eventStats);
			data.put("triggerTime", inAppStateWaiting.eventHandler.getLastEventTime());

			boolean allDownload = (boolean) data.get("allDownload");
			stateDownloaded.setText("Content downloaded: " + String.valueOf(allDownload));

			ShowDelayCalculator fireHandler = (ShowDelayCalculator) data.get("notifyFireHandler");
			firingNearest.setText("Nearest fire time: " + getFormatTime(fireHandler.getNextShowTime()));

			List<Long> timestamps = (List<Long>) data.get("timestamps");
			// Old rows are removed first so that a refresh does not add the history a second time.
			firingTimes.removeAllViews();
			for (Long ts : timestamps) {
				TextView textView = new TextView(this);
				textView.setText(getFormatTime(ts));
				firingTimes.addView(textView);
			}

			InAppEventsHandler inAppEventsHandler = (InAppEventsHandler) data.get("notifyInAppEventsHandler");
			stateFiringTime.setText("Firing time: " + getFormatTime((Long) data.get("triggerTime")));
			stateTriggered.setText("All events completed: " + inAppEventsHandler.shouldFire());

			InAppBatch inAppBatch = ((InAppBatch) data.get("data"));
			// Only the last item's firedAt is checked here, and an empty batch reports false.
			stateContainsFiredEvents.setText("Contains fired events: " +
					(inAppBatch.items.size() != 0 && inAppBatch.items.get(inAppBatch.items.size() - 1).firedAt != null));

			// Only the first item's firedAt is checked here, and an empty batch reports true.
			stateAllFiredEvents.setText("All fired events: " +
					(inAppBatch.items.size() == 0 ? true : inAppBatch.items.get(0).firedAt != null));

			List<String> eventsItems = new ArrayList<>(inAppBatch.items.size());
			for (TriggerEvent item : inAppBatch.items) {
				String filter = "<any value>";
				if (!TextUtils.isEmpty(item.filter)) {
					filter = item.filter;
				}
				// An unfired item shows "Zero" for both times. A fired item shows firedAt and
				// firedAt + delay: fired at 1,000,000 with a delay of 60,000, its trigger time is
				// 1,060,000 ms.
				long firedAt = item.firedAt == null ? 0 : item.firedAt;
				eventsItems.add(item.name + " (" + filter + ")\n" + "Fired at: " + getFormatTime(firedAt) + "\nTriggered at: " + getFormatTime(item.firedAt == null ? 0L : firedAt + item.delay));
			}

			eventsList.setAdapter(getAdapter(eventsItems));
		}
	}

	/**
	 * Copies the lines into an array and wraps it in a one-line-per-row ArrayAdapter. A new
	 * adapter replaces the old one on each refresh.
	 */
	private ArrayAdapter<String> getAdapter(Collection<String> data) {
		List<String> source = new ArrayList<>(data);

		String[] ret = new String[source.size()];
		for (int i = 0; i < source.size(); i++) {
			ret[i] = source.get(i);
		}

		return new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ret);
	}

	/**
	 * Null and 0 both show as "Zero". Other values are epoch milliseconds, formatted in the
	 * default locale with a short date and a medium time.
	 */
	private String getFormatTime(Long time) {
		if (time == null || time == 0) {
			return "Zero";
		}
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(time);
	}

	/**
	 * Reaches through the push manager's starter to read the logics map by id. Any exception along
	 * the way is printed and turned into null, which invalidate then logs.
	 */
	@Nullable
	private DefaultNotifyLogic getInAppLogic(String id) {
		NotificationFactory factory = NotificationFactory.get(this);
		NotifyPushManager notifyPushManager = (NotifyPushManager) factory.getNotifyManagerDebug();

		try {
			NotifyInAppManager inAppManager = notifyPushManager.starter;
			FileLog.e("NotifyInAppManager", "Use method *getInAppObjectContainer* only in debug!");
			return inAppManager.logics.get(id);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
