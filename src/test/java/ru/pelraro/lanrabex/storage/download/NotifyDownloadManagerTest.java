/*
 * Exercises the download manager's single and batch image downloads against the loopback host. A
 * single download delivers the bitmap to a callback. It writes the bytes to storage and later
 * serves repeats without a new network request, even after a low-memory message. downloadBatch
 * returns a batch id, later posts NOTIFY_DOWNLOAD_BATCH with that id and a Boolean result, and
 * returns null when every URL is already loaded. onWorker runs manager calls on the SDK
 * dispatcher's looper and returns their result after one idle pass.
 */
package ru.pelraro.lanrabex.storage.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ru.pelraro.lanrabex.testing.SdkProcess;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

@RunWith(RobolectricTestRunner.class)
public class NotifyDownloadManagerTest {
    @Rule
    public final SdkProcess sdk = new SdkProcess();

    @Test
    public void imageIsDownloadedOnceAndCachedAndBatchesReportTheirResult() throws Exception {
        sdk.startApi();
        // Recording starts before any batch, so no result message is missed.
        sdk.record(BusMessageType.NOTIFY_DOWNLOAD_BATCH);
        NotifyDownloadManagerImpl manager = sdk.component().downloadManager.get();
        String url = sdk.url("/img/a.png");
        List<Bitmap> loaded = new ArrayList<>();

        manager.download(url, loaded::add, null);
        sdk.await("the image", () -> loaded.size() == 1);
        assertNotNull(loaded.get(0));
        // The stored file must equal the bytes the host served.
        try (InputStream disk = sdk.component().storageAccess.get().openInput(url)) {
            assertArrayEquals(sdk.image, disk.readAllBytes());
        }
        manager.download(url, loaded::add, null);
        sdk.await("the cached image", () -> loaded.size() == 2);
        assertNotNull(loaded.get(1));
        // getBitmap on the worker finds the image without downloading.
        assertNotNull(onWorker(() -> manager.getBitmap(url, null)));

        // After APP_ON_LOW_MEMORY the third load still needs no request; the count below stays 1.
        sdk.post(BusMessageType.APP_ON_LOW_MEMORY);
        manager.download(url, loaded::add, null);
        sdk.await("the image from disk", () -> loaded.size() == 3);
        assertNotNull(loaded.get(2));
        assertEquals(1, sdk.requests.stream().filter(request -> request.path.startsWith("/img")).count());

        // b and c both load, giving TRUE; d with /missing, which gets a 404, gives FALSE.
        String good = onWorker(() -> manager.downloadBatch(Arrays.asList(sdk.url("/img/b.png"), sdk.url("/img/c.png"))));
        String bad = onWorker(() -> manager.downloadBatch(Arrays.asList(sdk.url("/img/d.png"), sdk.url("/missing.png"))));
        sdk.await("both batch results", () -> sdk.recorded(BusMessageType.NOTIFY_DOWNLOAD_BATCH).size() == 2);
        assertEquals(Boolean.TRUE, batchResult(good));
        assertEquals(Boolean.FALSE, batchResult(bad));
        // Every URL is already loaded, so no batch is started and the id is null.
        assertNull(onWorker(() -> manager.downloadBatch(Arrays.asList(url))));

        String fresh = sdk.url("/img/e.png");
        // One cached and one new URL: exactly one result must be posted, and only after e.png is
        // in. The extra run(200) gives a second result time to show up.
        String mixed = onWorker(() -> manager.downloadBatch(Arrays.asList(url, fresh)));
        sdk.await("the image the batch waits for", () -> onWorker(() -> manager.getBitmap(fresh, null)) != null);
        sdk.run(200);
        assertEquals("one result, once every image is in", 1, sdk.recorded(BusMessageType.NOTIFY_DOWNLOAD_BATCH).stream()
                .filter(message -> mixed.equals(MessageBusUtils.getArg(message, String.class, 0))).count());
        assertEquals(Boolean.TRUE, batchResult(mixed));
    }

    /**
     * Returns arg 1 of the first recorded message whose arg 0 is batchId, or null if none arrived.
     */
    private Boolean batchResult(String batchId) {
        for (android.os.Message message : sdk.recorded(BusMessageType.NOTIFY_DOWNLOAD_BATCH)) {
            if (batchId.equals(MessageBusUtils.getArg(message, String.class, 0))) {
                return MessageBusUtils.getArg(message, Boolean.class, 1);
            }
        }
        return null;
    }

    /**
     * Posts the call to the dispatcher, then run(0) idles its looper so the call completes; if it
     * had not run, the result would be null.
     */
    private <T> T onWorker(java.util.function.Supplier<T> call) {
        AtomicReference<T> result = new AtomicReference<>();
        InternalFactory.getApiManager(sdk.context).getDispatcher().post(() -> result.set(call.get()));
        sdk.run(0);
        return result.get();
    }
}
