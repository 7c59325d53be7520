/*
 * Debug screen for banners with four buttons. Fetch posts a NOTIFY_BANNER_FETCH_DATA bus message.
 * Storage dump serializes the banner container to JSON and opens JsonViewerActivity. The list
 * button opens ItemListDebugActivity for the "banner" type, and display calls initBanner on the
 * layout's banner view. getBannerContainer reaches the container by casting the debug manager to
 * NotifyManagerImpl.
 */
package ru.pelraro.lanrabex.debug.banner;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.debug.R;
import ru.pelraro.lanrabex.debug.common.ItemListDebugActivity;
import ru.pelraro.lanrabex.debug.common.JsonViewerActivity;
import ru.pelraro.lanrabex.logic.managers.NotifyManagerImpl;
import ru.pelraro.lanrabex.logic.storage.banner.NotifyBannerObjectContainer;
import ru.pelraro.lanrabex.ui.views.NotifyBannerView;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.json.JsonParser;

public class BannerWorldActivity extends AppCompatActivity {

    @Nullable
    private NotifyBannerObjectContainer getBannerContainer() {
        // The cast sits outside the try, so only the getBannerManager lookup is guarded; a lookup
        // that throws yields null, and the storage button then does nothing.
        NotifyManagerImpl notifyManagerImpl = (NotifyManagerImpl) NotificationFactory.get(this).getNotifyManagerDebug();
        try {
            return notifyManagerImpl.getBannerManager().getBannerObjectContainer();
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banner_world);

        findViewById(R.id.fetchBanners).setOnClickListener(v -> {
            InternalFactory.post(BannerWorldActivity.this,
                    MessageBusUtils.createOneArg(BusMessageType.NOTIFY_BANNER_FETCH_DATA, null));
        });

        findViewById(R.id.showBannersStorage).setOnClickListener(v -> {
            NotifyBannerObjectContainer container = getBannerContainer();
            if (container == null) {
                return;
            }
            // The values are wrapped in a list so the JSON is an array, which JsonViewerActivity
            // shows under the "Json Array" title.
            String json = JsonParser.toJson(new ArrayList(container.values()));

            Intent intent = new Intent(BannerWorldActivity.this, JsonViewerActivity.class);
            Bundle bundle = new Bundle();
            // JsonViewerActivity reads its input from this "json" key.
            bundle.putString("json", json);
            intent.putExtras(bundle);
            startActivity(intent);
        });

        findViewById(R.id.showBanners).setOnClickListener(v -> {
            Intent intent = new Intent(BannerWorldActivity.this, ItemListDebugActivity.class);
            // Must equal the "banner" string that ItemListDebugActivity.fetchItems compares
            // against.
            intent.putExtra("item_type", "banner");
            startActivity(intent);
        });

        findViewById(R.id.displayBanner).setOnClickListener(v-> {
            ((NotifyBannerView) findViewById(R.id.bannerView)).initBanner();
        });
    }
}
