/*
 * Lists the stored logic items of the type named by the "item_type" extra, "banner" or "inapp",
 * one row per item labelled "key state". reloadItems runs in onCreate and on each swipe refresh,
 * rebuilding itemLabels and the list adapter together. Tapping a row opens ItemDebugActivity with
 * the key taken from the row's label and the same item type.
 */
package ru.pelraro.lanrabex.debug.common;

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

import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.debug.R;
import ru.pelraro.lanrabex.logic.managers.NotifyManagerImpl;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

public class ItemListDebugActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener {

    private ListView listView;
    private String itemType;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Kept in step with the adapter so that a click position indexes the label of the row tapped.
     */
    private String[] itemLabels;

    private void reloadItems() {
        final List<NotifyLogicData> fetched = fetchItems();
        // A failed or unknown-type fetch shows an empty list instead of leaving the old rows.
        final List<NotifyLogicData> values = fetched != null ? fetched : new ArrayList<NotifyLogicData>();
        itemLabels = new String[values.size()];
        for(int i = 0; i < values.size(); i++) {
            // For example key "promo1" in state WAITING gives "promo1 WAITING".
            itemLabels[i] = values.get(i).getKey() + " " + values.get(i).getState();
        }

        listView.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1,
                itemLabels));
        // Set again on each reload; the same activity stays the listener.
        listView.setOnItemClickListener(this);
    }

    @Nullable
    private List<NotifyLogicData> fetchItems() {
        final NotifyManagerImpl notifyManagerImpl = (NotifyManagerImpl) NotificationFactory.get(this).getNotifyManagerDebug();
        try {
            if("banner".equals(itemType)) {
                // The container values are copied into a new list, so later changes to the
                // container do not reach the shown rows until the next reload.
                return new ArrayList(notifyManagerImpl.getBannerManager().getBannerObjectContainer().values());
            }
            if("inapp".equals(itemType)) {
                return new ArrayList(notifyManagerImpl.getInAppManager().getInAppObjectContainer().values());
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
        setContentView(R.layout.activity_item_list);
        listView = findViewById(R.id.list);
        refreshLayout = findViewById(R.id.swipeRefresh);
        refreshLayout.setOnRefreshListener(() -> {
            reloadItems();
            refreshLayout.setRefreshing(false);
        });
        // Must be read before reloadItems, because fetchItems decides on itemType; with a null
        // type the list is empty.
        itemType = getIntent().getStringExtra("item_type");
        reloadItems();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Skips the click when no labels have been built.
        if(itemLabels == null || itemLabels.length < position)
            return;
        Intent intent = new Intent(ItemListDebugActivity.this, ItemDebugActivity.class);
        Bundle bundle = new Bundle();
        // The key is the label up to its first space, for example "promo1 WAITING" gives "promo1".
        bundle.putString("id_key", itemLabels[position].split(" ")[0]);
        bundle.putString("item_type", itemType);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
