/*
 * Lists the keys of the cached in-app objects and opens InAppDebugActivity for the one tapped.
 * invalidate copies the storage values into the ids array and builds the adapter from that same
 * array, so a list position indexes ids directly. onItemClick passes the chosen key in the extras
 * under BUNDLE_INAPPID_KEY. Pulling down rebuilds the list from the current storage.
 */
package ru.pelraro.lanrabex.debug.inapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.logic.NotifyPushManager;
import ru.pelraro.lanrabex.factory.NotifyInAppManager;
import ru.pelraro.lanrabex.inapp.cache.InAppCachedObject;
import ru.pelraro.lanrabex.inapp.cache.InAppObjectContainer;
import ru.pelraro.notify.core.utils.FileLog;

public class InAppListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	/**
	 * InAppDebugActivity reads this extra key to find which object to show.
	 */
	public static final String BUNDLE_INAPPID_KEY = "inappid";

	/**
	 * invalidate rebuilds this array and onItemClick reads it. It has to match what the list
	 * shows, which is why the adapter is built from this same array.
	 */
	private String[] ids;
	private ListView listView;
	private SwipeRefreshLayout swipeRefreshLayout;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_inapp_list);

		listView = (ListView) findViewById(R.id.list);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				invalidate();
				swipeRefreshLayout.setRefreshing(false);
			}
		});

		invalidate();
	}

	private void invalidate() {
		final InAppObjectContainer inAppStorage = getInAppStorage();

		// When the storage cannot be reached, the list is simply empty.
		List<InAppCachedObject> items = inAppStorage == null
				? new ArrayList<InAppCachedObject>()
				: new ArrayList<InAppCachedObject>(inAppStorage.values());
		ids = new String[items.size()];
		for (int i = 0; i < items.size(); i++) {
			ids[i] = items.get(i).getKey();
		}

		listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ids));
		listView.setOnItemClickListener(this);
	}

	/**
	 * Any exception while reaching the manager's inAppStorage is printed and gives null.
	 */
	private @Nullable InAppObjectContainer getInAppStorage() {
		NotificationFactory factory = NotificationFactory.get(this);
		NotifyPushManager notifyPushManager = (NotifyPushManager) factory.getNotifyManagerDebug();

		try {
			NotifyInAppManager inAppManager = notifyPushManager.starter;
			FileLog.e("NotifyInAppManager", "Use method *getInAppObjectContainer* only in debug!");
			return inAppManager.inAppStorage;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// Returns early when no list has been built yet.
		if (ids == null || ids.length < i) {
			return;
		}

		Intent intent = new Intent(this, InAppDebugActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString(BUNDLE_INAPPID_KEY, ids[i]);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
