package messages;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;

/**
 * Picks the banner to show from the LANDED banners. A null result hides the banner view.
 */
public interface BannerListSerializer {

    @Nullable
    NotifyGcmMessage serialize(@NonNull List<NotifyGcmMessage> landed);

    /**
     * Shows the first landed banner.
     */
    class Default implements BannerListSerializer {

        @Nullable
        @Override
        public NotifyGcmMessage serialize(@NonNull List<NotifyGcmMessage> landed) {
            return landed.isEmpty() ? null : landed.get(0);
        }
    }
}
