/*
 * Keeps per-URL download state for one in-app notification and serves decoded images from that
 * state. handleMessage reacts to server action results, failures and removals from the message
 * bus, but only while logic is WAITING_FOR_CONTENT and the request key matches the logic's key. In
 * that case it updates the matching ContentEntry in contentStates, posts
 * NOTIFY_CONTENT_STATE_CHANGED with the URL and, on failure, records an error event.
 * ContentImageLoader, held in imageSource, decodes an entry's stream on the dispatcher thread. It
 * caches bitmaps in a static LRU cache shared by every store. Entries must already be in
 * contentStates; responses for unknown URLs are ignored.
 */
package ru.pelraro.lanrabex.storage.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import dagger.Lazy;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.SettingsPlugin;
import ru.pelraro.lanrabex.instance.ContentRequest;
import ru.pelraro.lanrabex.instance.RequestFactory;
import ru.pelraro.lanrabex.response.StreamResponse;
import ru.pelraro.lanrabex.inapp.InAppObject;
import ru.pelraro.lanrabex.state.NotifyStage;
import ru.pelraro.lanrabex.message.NotifyGcmMessage;
import ru.pelraro.lanrabex.storage.ContentStorage;
import ru.pelraro.lanrabex.ui.content.BitmapLoader;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageHandler;

public final class NotificationStateStore implements MessageHandler {

    /**
     * Static and created on first use by getBitmapCache, so all stores share one cache keyed by
     * URL.
     */
    public static LruCache<String, Bitmap> bitmapCache = null;

    /**
     * Resolved only when the loader must reopen a consumed file stream.
     */
    @Inject
    public Lazy<ContentStorage> streamStorage;

    @Inject
    public ActionExecutor actionExecutor;

    @Inject
    public Lazy<SettingsPlugin> downloadApi;

    @Inject
    public RequestFactory contentConfig;

    /**
     * Its dispatcher is the thread that every image load must run on.
     */
    @Inject
    ApiManager apiManager;

    @Inject
    Lazy<EventManager> eventManager;

    @Inject
    MessageBus messageBus;

    /**
     * Keyed by content URL; handlers and the loader look entries up by the request URL.
     */
    public final Map<String, ContentEntry> contentStates;
    public BitmapLoader imageSource;
    public InAppObject logic;

    /**
     * Injected fields stay null until the injector runs, and the loader created here needs
     * apiManager before its first use.
     */
    public NotificationStateStore(@NonNull InAppObject logic) {
        this.contentStates = new HashMap<String, ContentEntry>();
        this.imageSource = new ContentImageLoader();
        this.logic = logic;
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {

        ContentEntry contentEntry;
        RequestBase owner;
        Boolean byUser;
        ResponseBase response;
        StreamResponse streamResponse;
        ContentRequest contentRequest;
        EventManager manager;
        NotifyGcmMessage message;
        NotifyGcmMessage modeMessage;

        // The first switch filters: any other bus type, or any state other than
        // WAITING_FOR_CONTENT, returns false without touching entries.
        BusMessageType type = MessageBusUtils.getType(msg, "NotifyContentManager");
        switch (type) {
            case SERVER_ACTION_FAILURE:
            case SERVER_ACTION_RESULT:
            case SERVER_ACTION_REMOVED:
                // Content events are only handled while the logic waits for its content
                if (logic.state == null) {
                    // A null state becomes INITIAL, which then fails the wait check, so the
                    // message is declined.
                    logic.state = NotifyStage.INITIAL;
                }
                if (logic.state != NotifyStage.WAITING_FOR_CONTENT) {
                    return false;
                }
                break;
            default:
                return false;
        }

        switch (type) {

            case SERVER_ACTION_FAILURE:
                // Failure arguments are positional: the request at 0, the error at 1 and the
                // byUser flag at 2.
                owner = MessageBusUtils.getArg(msg, RequestBase.class, 0);
                Throwable error = MessageBusUtils.getArg(msg, Throwable.class, 1);
                byUser = MessageBusUtils.getArg(msg, Boolean.class, 2);

                if (owner instanceof ContentRequest) {
                    contentRequest = (ContentRequest) owner;

                    contentEntry = contentStates.get(contentRequest.getUrl());

                    // The URL must be tracked and the request key must equal the logic's key, so a
                    // request for another notification that shares the URL is ignored.
                    if (contentEntry != null && TextUtils.equals(logic.getKey(), contentRequest.getKey())) {
                        // A failure not flagged byUser marks the entry NOT_DOWNLOADED, notifies
                        // listeners and records a General error; a flagged one returns false and
                        // leaves the entry unchanged.
                        if (!byUser) {
                            FileLog.e("NotifyContentManager", "Received an unrecoverable error %s for url: %s", error, contentRequest.getUrl());
                            contentEntry.state = EntryState.NOT_DOWNLOADED;
                            messageBus.post(MessageBusUtils.createOneArg(
                                    BusMessageType.NOTIFY_CONTENT_STATE_CHANGED,
                                    contentRequest.getUrl()
                            ));
                            manager = eventManager.get();
                            message = logic.getMessage();
                            // pushMessageKey is filled once from rawPushMessageKey, so the event
                            // carries a string key whenever a raw key exists.
                            if (message.pushMessageKey == null && message.rawPushMessageKey != null) {
                                message.pushMessageKey = message.rawPushMessageKey.toString();
                            }
                            modeMessage = logic.getMessage();
                            // The last argument is 5 when the message's once field equals 1, and 1
                            // otherwise: once=1 gives 5, while once=0 or null gives 1.
                            manager.collectEvent(
                                    "NotifyMessageErrorType", "ContentDownloadError(General)",
                                    message.pushMessageKey,
                                    modeMessage.once != null && modeMessage.once.intValue() == 1 ? 5 : 1
                            );
                            return true;
                        } else {
                            return false;
                        }
                    }
                }

                return false;
            case SERVER_ACTION_RESULT:
                // The response is looked up by type alone, without a position.
                response = MessageBusUtils.getArg(msg, ResponseBase.class);
                if (response instanceof StreamResponse) {
                    streamResponse = (StreamResponse) response;
                    // The cast is unchecked, so every StreamResponse handled here must be owned by
                    // a ContentRequest.
                    contentRequest = (ContentRequest) streamResponse.getOwner();
                    contentEntry = contentStates.get(contentRequest.getUrl());

                    // A response that is not ok leaves the entry untouched and returns false.
                    if (streamResponse.isOk() && contentEntry != null && TextUtils.equals(logic.getKey(), contentRequest.getKey())) {
                        // The stream is stored unread, so the loader can decode it later and
                        // rewind or reopen it once consumed.
                        contentEntry.stream = streamResponse.stream;
                        contentEntry.state = EntryState.READY;

                        messageBus.post(MessageBusUtils.createOneArg(
                                BusMessageType.NOTIFY_CONTENT_STATE_CHANGED,
                                contentRequest.getUrl()
                        ));

                        return true;
                    }
                }
                return false;
            case SERVER_ACTION_REMOVED:
                // Removal carries the request as its only looked-up argument.
                owner = MessageBusUtils.getArg(msg, RequestBase.class);
                if (owner instanceof ContentRequest) {
                    contentRequest = (ContentRequest) owner;
                    contentEntry = contentStates.get(contentRequest.getUrl());

                    if (contentEntry != null && TextUtils.equals(logic.getKey(), contentRequest.getKey())) {
                        // A removal after a successful result finds a stream and returns false.
                        // Without a stream, the download counts as a timeout: the entry goes to
                        // NOT_DOWNLOADED and a Timeout error event is recorded.
                        if (contentEntry.stream == null) {
                            contentEntry.state = EntryState.NOT_DOWNLOADED;
                            messageBus.post(MessageBusUtils.createOneArg(
                                    BusMessageType.NOTIFY_CONTENT_STATE_CHANGED,
                                    contentRequest.getUrl()
                            ));

                            FileLog.e("NotifyContentManager", "Action removed but no data stream for url: %s", contentRequest.getUrl());

                            manager = eventManager.get();
                            message = logic.getMessage();
                            if (message.pushMessageKey == null && message.rawPushMessageKey != null) {
                                message.pushMessageKey = message.rawPushMessageKey.toString();
                            }
                            modeMessage = logic.getMessage();
                            manager.collectEvent(
                                    "NotifyMessageErrorType", "ContentDownloadError(Timeout)",
                                    message.pushMessageKey,
                                    modeMessage.once != null && modeMessage.once.intValue() == 1 ? 5 : 1
                            );
                            return true;
                        } else {
                            return false;
                        }
                    }
                }

                return false;
        }

        return false;
    }

    /**
     * Mutable per-URL record; both the handler and the loader write its state and stream.
     */
    public static final class ContentEntry {

        public EntryState state;
        @Nullable
        public String url;
        @Nullable
        public InputStream stream;

        public ContentEntry(EntryState state) {
            this.state = state;
            this.stream = null;
        }
    }

    /**
     * BitmapLoader backed by contentStates; the synchronous load must run on the dispatcher
     * thread, and the async variant posts to it.
     */
    final class ContentImageLoader implements BitmapLoader {

        @Nullable
        @Override
        public final Bitmap loadBitmap(@NonNull String url) throws IOException {
            // The loader reads and writes entries only on the dispatcher thread; any other caller
            // gets IllegalStateException.
            if (!NotificationStateStore.this.apiManager.getDispatcher().isCurrentThread()) {
                throw new IllegalStateException("This method must be called from the dispatcher thread.");
            }

            // A cache hit returns at once without touching the entry or its stream.
            Bitmap result = getBitmapCache().get(url);
            if (result != null) {
                return result;
            }

            // An untracked URL or a missing stream yields null rather than an exception; only a
            // failed decode throws.
            ContentEntry entry = contentStates.get(url);
            if (entry == null) {
                return null;
            }

            InputStream stream = entry.stream;
            if (stream == null) {
                FileLog.v("NotifyContentManager", "Not found stream for resource: %s. NotifyContentState: %s", url, entry.state);
                return null;
            }

            FileLog.v("NotifyContentManager", "Decode from stream: %s, logic: %s logic object: %s, for url: %s", stream, NotificationStateStore.this.logic.getKey(), NotificationStateStore.this, url);
            // An already consumed stream is rewound, or reopened from storage if it is a file
            if (stream.available() == 0) {
                // With mark support, reset returns to the last mark. A FileInputStream is closed
                // and reopened from ContentStorage, and a null reopen sets NOT_DOWNLOADED. Any
                // other stream is decoded as it stands.
                if (stream.markSupported()) {
                    stream.reset();
                } else if (stream instanceof FileInputStream) {
                    stream.close();
                    stream = streamStorage.get().openInputStream(url);
                    entry.stream = stream;
                    if (stream == null) {
                        entry.state = EntryState.NOT_DOWNLOADED;
                        return null;
                    }
                    entry.state = EntryState.READY;
                }
            }
            // A successful decode is cached under the URL so later calls skip decoding; a null
            // decode becomes an IOException.
            result = BitmapFactory.decodeStream(stream);
            if (result != null) {
                getBitmapCache().put(url, result);
            } else {
                throw new IOException("Can't decode an image from url: " + url);
            }

            return result;
        }

        @Override
        public final void loadBitmapAsync(@NonNull final String url, @NonNull final Callback callback) {
            // Running on the dispatcher satisfies loadBitmap's thread check. The callback gets
            // either the bitmap, or null with the IOException. Both are null when the URL has no
            // entry or stream.
            NotificationStateStore.this.apiManager.getDispatcher().post(new Runnable() {
                @Override
                public void run() {
                    Bitmap result = null;
                    IOException exception = null;

                    try {
                        result = loadBitmap(url);
                    } catch (IOException ex) {
                        exception = ex;
                    }

                    callback.onLoaded(result, exception);
                }
            });
        }
    }

    /**
     * Created on first use without locking. The maximum size is 5 * 1024 = 5120 units, and sizeOf
     * counts kilobytes, so the cache holds about 5 MB of pixels.
     */
    private LruCache<String, Bitmap> getBitmapCache() {
        if (bitmapCache == null) {
            bitmapCache = new LruCache<String, Bitmap>(5 * 1024) {
                @Override
                protected int sizeOf(@NonNull String url, @NonNull Bitmap value) {
                    // Integer division truncates: a 40,000-byte bitmap counts as 39, and one under
                    // 1024 bytes counts as 0.
                    return value.getByteCount() / 1024;
                }
            };
        }
        return bitmapCache;
    }
}
