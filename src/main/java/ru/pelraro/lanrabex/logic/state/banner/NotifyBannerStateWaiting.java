/*
 * Waits until every image a banner needs is present before letting it land. init passes the
 * superclass image URLs, followed by each icon's URL, to the download manager as one batch. A null
 * batch key means nothing needs downloading. Otherwise the key is kept so that a later
 * NOTIFY_DOWNLOAD_BATCH message with the same key can report the outcome. handleMessage returns
 * LANDED once allDownloaded is true, and null before that.
 */
package ru.pelraro.lanrabex.logic.state.banner;

import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.logic.storage.banner.NotifyBannerLogicData;
import ru.pelraro.lanrabex.storage.download.NotifyDownloadManager;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

public class NotifyBannerStateWaiting extends NotifyLogicState {

    @NonNull
    public final NotifyDownloadManager downloadManager;

    @NonNull
    public final NotifyBannerLogicData bannerLogicData;

    /**
     * Key of the batch started by init, compared against the key in each NOTIFY_DOWNLOAD_BATCH
     * message; stays null when no download was needed.
     */
    @Nullable
    public String downloadKey = null;

    /**
     * Set to true by init when the batch needs no download. Otherwise it takes the status of the
     * matching batch message, so a false status keeps the banner waiting.
     */
    public boolean allDownloaded;

    public NotifyBannerStateWaiting(@NonNull final NotifyLogicData logicData,
                                    @NonNull final Lazy<MessageBus> messageBus,
                                    @NonNull final NotifyDownloadManager downloadManager,
                                    @NonNull final Lazy<NotifyApiSettings> apiSettings,
                                    @NonNull final Lazy<NetworkManager> networkManager) {
        super(NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT,
                logicData, messageBus,
                apiSettings, networkManager);
        this.downloadManager = downloadManager;
        this.bannerLogicData = (NotifyBannerLogicData) logicData;
    }

    /**
     * Exposes the download flag under the key "allDownload".
     */
    public void putDebugData(@NonNull final Map<String, Object> debugData) {
        debugData.put("allDownload", allDownloaded);
    }

    @NonNull
    @Override
    public NotifyLogicStateEnum init(@Nullable final NotifyLogicStateEnum previousState) throws NotifyGcmMessage.IllegalContentException {
        FileLog.v(NotifyBannerStateWaiting.class.getSimpleName(), "Init for message %s", data.getKey());
        // getImageUrls can throw IllegalContentException for an icon without a URL, and the
        // exception leaves init before any batch starts.
        final String key = downloadManager.downloadBatch(getImageUrls());
        if (key == null) {
            allDownloaded = true;
            FileLog.v(NotifyBannerStateWaiting.class.getSimpleName(),
                    "All file already download for %s", data.getKey());
        } else {
            downloadKey = key;
        }
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
    }

    @Nullable
    @Override
    public NotifyLogicStateEnum handleMessage(@NonNull final BusMessageType messageType,
                                              @NonNull final Message message) throws NotifyGcmMessage.IllegalContentException {
        switch (messageType) {
            case NOTIFY_BANNER_REMOVE: {
                final String key = MessageBusUtils.getArg(message, String.class);
                if (TextUtils.equals(data.getKey(), key)) {
                }
                break;
            }
            case NOTIFY_DOWNLOAD_BATCH: {
                // The batch message carries the batch key at argument 0 and a success flag at
                // argument 1.
                final String key = MessageBusUtils.getArg(message, String.class, 0);
                final Boolean status = MessageBusUtils.getArg(message, Boolean.class, 1);
                // Results for other batches are ignored, so each state instance reacts only to its
                // own downloads.
                if (TextUtils.equals(key, downloadKey)) {
                    allDownloaded = status;
                    FileLog.v(NotifyBannerStateWaiting.class.getSimpleName(),
                            "Download content for %s is %s", data.getKey(), status);
                }
                break;
            }
        }
        // The banner moves to LANDED only once its images are downloaded.
        return allDownloaded ? NotifyLogicStateEnum.LANDED : null;
    }

    @Override
    public List<String> getImageUrls() throws NotifyGcmMessage.IllegalContentException {
        final NotifyGcmMessage.Notification.Icon[] icons = data.getMessage().getBanner().getIcons();
        // The superclass list is copied into a new list, so adding the icon URLs does not touch
        // the list the superclass returned.
        final List<String> iconUrls = new LinkedList<String>(super.getImageUrls());
        for (NotifyGcmMessage.Notification.Icon icon : icons) {
            // Every icon must carry a non-empty URL, checked under the label "IconUrl". The URLs
            // are appended in icon array order after the superclass URLs.
            final String url = NotifyGcmMessage.requireNonEmpty(icon.icon_url, "IconUrl");
            iconUrls.add(url);
        }
        return iconUrls;
    }
}
