/*
 * Debug screen with four buttons for in-app messages, all wired in onCreate. One opens an event
 * picker dialog, and one posts an in-app fetch message on the message bus without waiting for a
 * result. One serializes the stored in-app objects to JSON and opens them in a viewer activity.
 * The last opens the shared item list screen with item type "inapp". Reading storage goes through
 * the debug notify manager cast to its concrete implementation, and a failed container lookup
 * makes the dump button do nothing.
 */
package ru.pelraro.lanrabex.debug.inapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.debug.ui.EventPickerDialogFragment;

import java.util.ArrayList;

import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.debug.R;
import ru.pelraro.lanrabex.debug.common.ItemListDebugActivity;
import ru.pelraro.lanrabex.debug.common.JsonViewerActivity;
import ru.pelraro.lanrabex.logic.managers.NotifyManagerImpl;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppObjectContainer;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.json.JsonParser;

public class InAppWorldActivity extends AppCompatActivity {

    Button fireEventButton;

    Button inAppFetchButton;

    Button showInAppsStorageButton;

    Button showInAppsButton;

    @Nullable
    private NotifyInAppObjectContainer loadInAppObjectContainer() {
        NotifyManagerImpl notifyManager = (NotifyManagerImpl) NotificationFactory.get(this).getNotifyManagerDebug();
        final NotifyInAppObjectContainer inAppObjectContainer;
        try {
            inAppObjectContainer = notifyManager.getInAppManager().getInAppObjectContainer();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return inAppObjectContainer;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they would not find the
        // buttons.
        setContentView(R.layout.activity_inapp_world);
        fireEventButton = (Button) findViewById(R.id.fireEvent);
        inAppFetchButton = (Button) findViewById(R.id.inAppFetch);
        showInAppsStorageButton = (Button) findViewById(R.id.showInAppsStorage);
        showInAppsButton = (Button) findViewById(R.id.showInApps);

        fireEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EventPickerDialogFragment eventPickerDialogFragment = new EventPickerDialogFragment();
                // The tag names this dialog inside the support fragment manager.
                eventPickerDialogFragment.show(getSupportFragmentManager(), "EventsDebugDialog");
            }
        });

        inAppFetchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fire-and-forget: the bus message carries the fetch type with a null argument and
                // the handler runs elsewhere.
                InternalFactory.post(InAppWorldActivity.this, MessageBusUtils.createOneArg(BusMessageType.NOTIFY_INAPP_FETCH_DATA, null));
            }
        });

        showInAppsStorageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final NotifyInAppObjectContainer container = loadInAppObjectContainer();
                // A failed container load ends the click quietly, with no viewer opened.
                if (container == null) {
                    return;
                }
                // The container's values are copied into an ArrayList so the JSON is a plain array
                // of the stored objects.
                final String json = JsonParser.toJson(new ArrayList<>(container.values()));
                final Intent t = new Intent(InAppWorldActivity.this, JsonViewerActivity.class);
                Bundle b = new Bundle();
                // The JSON string travels to the viewer as the "json" extra.
                b.putString("json", json);
                t.putExtras(b);
                startActivity(t);
            }
        });

        showInAppsButton.setOnClickListener(v -> {
            final Intent t = new Intent(InAppWorldActivity.this, ItemListDebugActivity.class);
            // The "item_type" extra is set to "inapp" for the shared list screen.
            t.putExtra("item_type", "inapp");
            startActivity(t);
        });
    }
}
