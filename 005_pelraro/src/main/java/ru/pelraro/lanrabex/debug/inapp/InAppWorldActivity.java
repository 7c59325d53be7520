/*
 * Entry screen for in-app debugging, with four buttons. One fires an event through EventDialog,
 * and one asks for fresh in-app data by posting a NOTIFY_INAPP_FETCH_DATA message on the bus.
 * Another shows the stored in-app data as JSON in JsonViewerActivity, and the last opens
 * InAppListActivity. Only the JSON button reads manager state directly; the others just start a
 * dialog, an activity or a bus message.
 */
package ru.pelraro.lanrabex.debug.inapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.logic.managers.NotifyInAppManager;
import ru.pelraro.lanrabex.logic.managers.NotifyManagerImpl;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppObjectContainer;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.json.JsonParser;

public class InAppWorldActivity extends AppCompatActivity {

    Button fireEvent, inAppFetch, showInAppsStorage, showInApps;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inapp_world);

        fireEvent = findViewById(R.id.fireEvent);
        inAppFetch = findViewById(R.id.inAppFetch);
        showInAppsStorage = findViewById(R.id.showInAppsStorage);
        showInApps = findViewById(R.id.showInApps);

        fireEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // EventDialog.TAG is the tag the fragment is registered under in the support
                // fragment manager.
                new EventDialog().show(getSupportFragmentManager(), EventDialog.TAG);
            }
        });

        inAppFetch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts the fetch request with a null argument and returns without waiting for any
                // result.
                InternalFactory.post(InAppWorldActivity.this, MessageBusUtils.createOneArg(BusMessageType.NOTIFY_INAPP_FETCH_DATA, null));
            }
        });

        showInAppsStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Serialises a snapshot of all stored in-app values into one JSON string, which
                // the viewer receives under the "json" extra.
                String json = JsonParser.toJson(new ArrayList<>(getInAppStorage().values()));

                Intent intent = new Intent(InAppWorldActivity.this, JsonViewerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("json", json);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        showInApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InAppWorldActivity.this, InAppListActivity.class);
                startActivity(intent);
            }
        });
    }

    @Nullable
    private NotifyInAppObjectContainer getInAppStorage() {
        final NotifyManagerImpl manager = (NotifyManagerImpl) NotificationFactory.get(this).getNotifyManagerDebug();
        try {
            NotifyInAppManager inAppManager = manager.inAppManager;
            FileLog.e("NotifyInAppManager", "Use method *getInAppObjectContainer* only in debug!");
            return inAppManager.inAppData;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
