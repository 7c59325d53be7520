/*
 * Loads one image URL on behalf of a list of callbacks. It tries a shared in-memory LruCache
 * first, then the disk ContentStorage, and otherwise queues a network request whose outcome
 * arrives later as message-bus events. load must run on the dispatcher thread and sets loading, so
 * repeat calls during a pending fetch return null instead of sending a second request.
 * notifyListeners clears that flag and passes the bitmap, or null, to each listener.
 * handleBusMessage and onRequestFailed match responses and failed requests to this task by URL,
 * decodeResponse turns them into a result, and decodeBitmap decodes streams and caches them.
 */
package ru.pelraro.lanrabex.storage.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LruCache;

import dagger.Lazy;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.lanrabex.requests.ContentApiRequest;
import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import ru.pelraro.lanrabex.requests.response.ContentApiResponse;
import ru.pelraro.lanrabex.storage.ContentStorage;
import ru.pelraro.lanrabex.storage.bitmap.ImageDownloadCallback;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

public class ImageDownloadTask
{
	/**
	 * Identity of the task: it drives equals and hashCode, is the key in both caches, and is
	 * compared with request URLs to claim bus messages.
	 */
	@NonNull
	public final String url;

	/**
	 * Получатели результата загрузки
	 */
	@NonNull
	public final List<ImageDownloadCallback> listeners = new ArrayList<>();

	/**
	 * Memory cache shared with the other tasks; decodeBitmap stores every successful decode here
	 * under url.
	 */
	@NonNull
	public final LruCache<String, Bitmap> cache;

	/**
	 * Disk store read by url on load, and used again to reopen an exhausted file stream in
	 * decodeBitmap.
	 */
	@NonNull
	public final Lazy<ContentStorage> diskCache;

	/**
	 * True from the start of a load until notifyListeners runs, which is what stops duplicate
	 * requests.
	 */
	public boolean loading;

	public ImageDownloadTask(@NonNull final String url,
	                         @NonNull final LruCache<String, Bitmap> cache,
	                         @NonNull final Lazy<ContentStorage> diskCache)
	{
		this.url = url;
		this.cache = cache;
		this.diskCache = diskCache;
	}


	/**
	 * Returns a bitmap only on a synchronous memory or disk hit. It returns null when a network
	 * request was queued or one is already pending; in both cases listeners hear the result later.
	 */
	@Nullable
	public Bitmap load(final NotifyRequestFactory factory,
	                   final ActionExecutor executor,
	                   final ApiManager apiManager)
			throws UnsupportedEncodingException, NoSuchAlgorithmException, MalformedURLException, IllegalArgumentException {

		if (!apiManager.getDispatcher().isCurrentThread()) {
			throw new IllegalStateException("This method must be called from the dispatcher thread.");
		}


		// Listeners added while a request is pending still get its result, because notifyListeners
		// walks the whole list.
		if (loading) {
			return null;
		}


		// Set before the lookups because each exit that delivers a result goes through
		// notifyListeners, which clears it again.
		loading = true;

		if (!TextUtils.isEmpty(url)) {

			Bitmap bitmap = cache.get(url);

			if (bitmap != null) {
				notifyListeners(bitmap);
				return bitmap;
			}


			// A null stream means nothing is stored on disk for this url, so control falls through
			// to the network request.
			final InputStream fileInputStream = diskCache.get().openInput(url);
			if (fileInputStream != null) {

				try {
					final Bitmap bitmapCache = decodeBitmap(fileInputStream);
					notifyListeners(bitmapCache);
					return bitmapCache;
				} catch (IOException e) {
					// An undecodable disk entry is only logged; the method then goes on to fetch
					// the image from the network.
					FileLog.e("NotifyImageDownloadTask", e, "Failed convert stream to bitmap for %s", url);
				} finally {
					try {
						// Runs after a successful decode too, so the disk stream is closed before
						// the bitmap is returned.
						fileInputStream.close();
					} catch (IOException ignored) {
					}
				}
			}

			// network
			final RequestBase request = factory.createContentRequest(url, "NotifyImageDownloadTask");
			// The response comes back asynchronously through the bus, and loading stays true until
			// it is handled.
			executor.execute(request);


		} else {
			// Listeners get null first, which also clears loading, so anyone waiting is answered
			// before the exception reaches the caller.
			decodeResponse(null);
			throw new IllegalArgumentException("Content url empty");
		}
		return null;
	}


	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}

		// Requires the exact class, so a subclass instance with the same url is never equal.
		if (o == null || ImageDownloadTask.class != o.getClass()) {
			return false;
		}

		final ImageDownloadTask other = (ImageDownloadTask) o;
		return url.equals(other.url);
	}

	@Override
	public int hashCode() {
		return url.hashCode();
	}

	/**
	 * Returns true only when the message was about this task's url and was consumed. Low-memory
	 * messages are ignored here.
	 */
	public boolean handleBusMessage(@NonNull final BusMessageType type,
	                                @NonNull final Message msg) {
		switch (type) {
			case APP_ON_LOW_MEMORY:
				break;
			case SERVER_ACTION_RESULT: {
				final ResponseBase response = MessageBusUtils.getArg(msg, ResponseBase.class);
				if (response instanceof ContentApiResponse) {
					ContentApiResponse contentResponse = (ContentApiResponse) response;
					// Responses for other URLs fall through to the break and then to return false.
					if (contentResponse.getOwner().getUrl().equals(url)) {
						FileLog.v("NotifyImageDownloadTask", "Success download %s", url);
						decodeResponse(contentResponse);
						return true;
					}
				}
			}
			break;
			case SERVER_ACTION_REMOVED: {
				final RequestBase action = MessageBusUtils.getArg(msg, RequestBase.class);
				// Removed and failed requests both end as a null delivery through onRequestFailed.
				return onRequestFailed(action);
			}
			case SERVER_ACTION_FAILURE: {
				final RequestBase action = MessageBusUtils.getArg(msg, RequestBase.class, 0);
				return onRequestFailed(action);
			}
			default: {
				// nothing
			}
		}
		return false;
	}

	/**
	 * Claims only a ContentApiRequest whose url matches this task, then delivers null to the
	 * listeners.
	 */
	public final boolean onRequestFailed(@NonNull final RequestBase action) {
		if (!(action instanceof ContentApiRequest)) {
			return false;
		}

		final ContentApiRequest contentRequest = (ContentApiRequest) action;
		if (contentRequest.getUrl().equals(url)) {
			FileLog.v("NotifyImageDownloadTask", "Failed download %s", url);
			decodeResponse(null);
			return true;
		}
		return false;
	}

	/**
	 * Every path ends in one notifyListeners call: null for a missing response, a missing stream
	 * or a decode error, and the bitmap otherwise.
	 */
	public final void decodeResponse(@Nullable final ContentApiResponse response) {
		if (response == null) {
			notifyListeners(null);
			return;
		}

		final InputStream stream = response.content;

		if (stream == null) {
			FileLog.v("NotifyImageDownloadTask", "Not found stream for resource: %s", url);
			notifyListeners(null);
			return;
		}


		Bitmap bmp = null;
		try {
			bmp = decodeBitmap(stream);
		} catch (IOException e) {
			FileLog.e("NotifyImageDownloadTask", e, "Error when decode bitmap from stream. For url: %s", url);
			notifyListeners(null);
			return;
		} finally {
			// Runs even after the early return in the catch, so the response stream is closed on
			// every path.
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		notifyListeners(bmp);
	}

	/**
	 * loading is cleared before the callbacks run, so a load call made afterwards starts a new
	 * lookup instead of being ignored.
	 */
	public final void notifyListeners(@Nullable final Bitmap bitmap) {
		loading = false;
		for (final ImageDownloadCallback listener : listeners) {
			listener.onBitmapLoaded(bitmap);
		}
	}

	/**
	 * Never returns null: a failed decode becomes an IOException. When available() reports 0, for
	 * example on a stream already read to its end, the stream is rewound with reset if marks are
	 * supported. If it is instead a FileInputStream, it is closed and reopened from disk by url.
	 * Only the reopened stream is closed here; the caller still owns the stream it passed in.
	 */
	@NonNull
	public final Bitmap decodeBitmap(@NonNull InputStream stream) throws IOException {
		FileLog.v("NotifyImageDownloadTask", "Decode from stream: %s for url: %s", stream, url);
		InputStream reopened = null;
		if (stream.available() == 0) {
			if (stream.markSupported()) {
				stream.reset();
			} else if (stream instanceof FileInputStream) {
				stream.close();
				stream = reopened = diskCache.get().openInput(url);
			}
		}
		final Bitmap bmp;
		try {
			bmp = BitmapFactory.decodeStream(stream);
		} finally {
			if (reopened != null) {
				try {
					reopened.close();
				} catch (IOException ignored) {
				}
			}
		}
		if (bmp != null) {
			// Caching here lets later load and getBitmap calls for the same url return from
			// memory.
			cache.put(url, bmp);
			// The size is logged in KiB by integer division; a 409600-byte bitmap logs 400.
			FileLog.v("NotifyImageDownloadTask", "Put bitmap to bitmapCache url %s with size %s", url, bmp.getByteCount() / 1024);
		} else {
			throw new IOException("Can't decode an image from url: " + url);
		}
		return bmp;
	}

}
