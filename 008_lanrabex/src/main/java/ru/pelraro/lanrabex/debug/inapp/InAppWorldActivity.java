/*
 * Offers four buttons for working with in-app messages: fire an event through EventDialog, request
 * a fresh in-app data fetch, view the whole in-app storage as JSON, and open the list of in-apps.
 * Each handler works on its own, and only the storage view reads state here, through
 * getInAppStorage.
 */
package ru.pelraro.lanrabex.debug.inapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.logic.NotifyPushManager;
import ru.pelraro.lanrabex.factory.NotifyInAppManager;
import ru.pelraro.lanrabex.inapp.cache.InAppCachedObject;
import ru.pelraro.lanrabex.inapp.cache.InAppObjectContainer;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.json.JsonParser;

public class InAppWorldActivity extends AppCompatActivity {

	Button fireEvent;
	Button inAppFetch;
	Button showInAppsStorage;
	Button showInApps;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_inapp_world);

		fireEvent = (Button) findViewById(R.id.fireEvent);
		inAppFetch = (Button) findViewById(R.id.inAppFetch);
		showInAppsStorage = (Button) findViewById(R.id.showInAppsStorage);
		showInApps = (Button) findViewById(R.id.showInApps);

		fireEvent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogFragment dialog = new EventDialog();
				dialog.show(getSupportFragmentManager(), EventDialog.TAG);
			}
		});

		inAppFetch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fetch is requested by posting a NOTIFY_INAPP_FETCH_DATA message with a null
				// argument through InternalFactory. This screen neither waits for nor shows the
				// result.
				Message message = MessageBusUtils.createOneArg(BusMessageType.NOTIFY_INAPP_FETCH_DATA, null);
				InternalFactory.post(InAppWorldActivity.this, message);
			}
		});

		showInAppsStorage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InAppObjectContainer storage = getInAppStorage();
				// Nothing opens when the storage cannot be reached.
				if (storage == null) {
					return;
				}
				// The storage values are copied into a list, serialized with JsonParser and handed
				// to JsonViewerActivity under the "json" extra key.
				List<InAppCachedObject> cachedObjects = new ArrayList<>(storage.values());
				String raw = JsonParser.toJson(cachedObjects);

				Intent intent = new Intent(InAppWorldActivity.this, JsonViewerActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("json", raw);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		showInApps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(InAppWorldActivity.this, InAppListActivity.class));
			}
		});
	}

	/**
	 * Reads inAppStorage from the push manager's starter. Any exception along the way is printed
	 * and returns null, so callers must handle null.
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
}
