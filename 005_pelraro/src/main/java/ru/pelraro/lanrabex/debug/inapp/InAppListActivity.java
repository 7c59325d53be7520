/*
 * Lists the keys of all stored in-app items and opens InAppDebugActivity for the one tapped.
 * invalidate rebuilds the ids array from the manager's stored in-app data and sets a fresh adapter
 * over it. onItemClick reads the same array by position, so the two must stay in step.
 * Pull-to-refresh repeats invalidate.
 */
package ru.pelraro.lanrabex.debug.inapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.logic.managers.NotifyInAppManager;
import ru.pelraro.lanrabex.logic.managers.NotifyManagerImpl;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppObjectContainer;
import ru.pelraro.notify.core.utils.FileLog;

public class InAppListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Intent extra key under which the chosen item's key is passed; InAppDebugActivity reads it
     * back with the same constant.
     */
    public static final String BUNDLE_INAPPID_KEY = "inappid";

    private ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Keys in the order the storage's values() returned them; list positions index straight into
     * this array.
     */
    private String[] ids;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inapp_list);

        listView = findViewById(R.id.list);
        swipeRefreshLayout = findViewById(R.id.swipeRefresh);

        // The listener is set before the first fill; a refresh runs synchronously, so the spinner
        // is cleared as soon as it returns.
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
        final NotifyInAppObjectContainer inAppStorage = getInAppStorage();
        // Copies the stored values so the keys come from a fixed snapshot of the current contents.
        List<NotifyInAppLogicData> list = new ArrayList<>(inAppStorage.values());
        ids = new String[list.size()];

        for (int i = 0; i < list.size(); i++) {
            ids[i] = list.get(i).getKey();
        }

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ids);
        listView.setAdapter(arrayAdapter);
        // Registered again on every pass; setting the same listener again replaces the old
        // registration.
        listView.setOnItemClickListener(this);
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Nothing opens if ids has not been built yet; otherwise the tapped key goes into a bundle
        // under BUNDLE_INAPPID_KEY.
        if (ids == null || ids.length < position) {
            return;
        }
        Intent intent = new Intent(this, InAppDebugActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_INAPPID_KEY, ids[position]);
        intent.putExtras(bundle);

        startActivity(intent);
    }

}
