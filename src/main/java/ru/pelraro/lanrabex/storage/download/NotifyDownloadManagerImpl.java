/*
 * Coordinates image downloads by URL. Each URL gets one ImageDownloadTask in urlToTask, and all
 * tasks share a static LruCache, created by createTask, plus a disk ContentStorage. initialize
 * subscribes to server result, removal, failure and low-memory messages and checks free cache
 * space. handleMessage routes each server message to the task whose url equals the request's url.
 * download, getBitmap and downloadBatch work on the dispatcher thread: download reposts itself
 * there, while the other two throw. downloadBatch groups tasks that are still pending under a
 * random UUID in batchTasks and attaches a BatchDownloadListener to each.
 */
package ru.pelraro.lanrabex.storage.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LruCache;

import dagger.Lazy;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import images.BatchDownloadListener;
import images.BitmapCache;
import images.TaskDownloadListener;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import ru.pelraro.lanrabex.storage.ContentStorage;
import ru.pelraro.lanrabex.storage.bitmap.ImageDownloadCallback;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageHandler;

public class NotifyDownloadManagerImpl implements NotifyDownloadManager, MessageHandler {
   
   /**
    * Resolved on every load call and passed to the task, which queues the network request through
    * it.
    */
   @NonNull
   public final Lazy<ActionExecutor> actionExecutor;
   
   @NonNull
   public final NotifyRequestFactory factory;
   
   @NonNull
   public final MessageBus bus;
   
   @NonNull
   public final ApiManager apiManager;
   
   @NonNull
   public final Context context;
   
   /**
    * One task per url. createTask adds the entries, and handleMessage looks tasks up by the
    * request url.
    */
   @NonNull
   public final Map<String, ImageDownloadTask> urlToTask = new HashMap();
   
   /**
    * Maps a batch UUID to the tasks that had not produced a bitmap synchronously when
    * downloadBatch ran.
    */
   @NonNull
   public final Map<String, List<ImageDownloadTask>> batchTasks = new HashMap();
   
   @NonNull
   public final Lazy<EventManager> eventManager;
   
   /**
    * Static, so it is shared by every instance. It stays null until the first createTask call,
    * which getBitmap and handleMessage both allow for.
    */
   @Nullable
   public static LruCache<String, Bitmap> bitmapCache;
   
   /**
    * Disk store passed to every task created here.
    */
   @NonNull
   public final Lazy<ContentStorage> cache;
   
   @Inject
   public NotifyDownloadManagerImpl(@NonNull final Lazy<ActionExecutor> executor,
                                    @NonNull final NotifyRequestFactory factory,
                                    @NonNull final MessageBus bus,
                                    @NonNull final Lazy<ContentStorage> cache,
                                    @NonNull final ApiManager apiManager,
                                    @NonNull final Context context,
                                    @NonNull final Lazy<EventManager> eventManager) {
      this.actionExecutor = executor;
      this.factory = factory;
      this.bus = bus;
      this.cache = cache;
      this.apiManager = apiManager;
      this.context = context;
      this.eventManager = eventManager;
   }
   
   /**
    * Subscribes to the bus before the storage check so no server messages are missed.
    */
   @Override
   public void initialize() {
      final List<BusMessageType> messageTypes = Arrays.asList(
            BusMessageType.SERVER_ACTION_FAILURE,
            BusMessageType.SERVER_ACTION_REMOVED,
            BusMessageType.SERVER_ACTION_RESULT,
            BusMessageType.APP_ON_LOW_MEMORY
      );
      bus.register(messageTypes, this);
      
      final File internalCache = this.context.getCacheDir();
      final long freeSize = internalCache.getFreeSpace();
      final long totalSize = internalCache.getTotalSpace();
      // Integer percentage of free space: 500 free out of 8000 total gives 50000 / 8000 = 6, which
      // is at or below 10 and so counts as low storage.
      final long percent = (freeSize * 100) / totalSize;
      
      FileLog.v("NotifyDownloadManagerImpl", "Storage %s/%s=%s", freeSize, totalSize, percent);
      if (percent <= 10) {
         FileLog.e("NotifyDownloadManagerImpl", "Low memory!");
         // Records an OnLowStorage event carrying the percentage, then posts APP_ON_LOW_STORAGE
         // with no argument.
         eventManager.get().collectEvent(
               "OnLowStorage",
               String.format(Locale.US, "%s", percent),
               null, null, 5
         );
         bus.post(MessageBusUtils.createOneArg(
               BusMessageType.APP_ON_LOW_STORAGE, null));
      }
   }
   
   
   /**
    * Finds the request behind each server message; low memory empties the shared cache and returns
    * false because no owner is found.
    */
   @Override
   public boolean handleMessage(@NonNull final Message msg) {
      FileLog.v("NotifyDownloadManagerImpl", "handle message %s", msg);
      final BusMessageType type = MessageBusUtils.getType(msg, "NotifyDownloadManagerImpl");
      RequestBase owner = null;
      switch (type) {
         case SERVER_ACTION_RESULT: {
            final ResponseBase response = MessageBusUtils.getArg(msg, ResponseBase.class);
            owner = response.getOwner();
         }
         break;
         case SERVER_ACTION_REMOVED: {
            owner = MessageBusUtils.getArg(msg, RequestBase.class);
         }
         break;
         case SERVER_ACTION_FAILURE: {
            owner = MessageBusUtils.getArg(msg, RequestBase.class, 0);
         }
         break;
         case APP_ON_LOW_MEMORY:
            if (bitmapCache != null) {
               bitmapCache.evictAll();
            }
            break;
         default: {
         }
      }
      
      // Messages whose request has no url, or whose url has no task, return false.
      if (owner != null && !TextUtils.isEmpty(owner.getUrl())) {
         final ImageDownloadTask task = urlToTask.get(owner.getUrl());
         if (task != null) {
            // The task's answer becomes this handler's result.
            return task.handleBusMessage(type, msg);
         }
      }
      return false;
   }
   
   /**
    * When called off the dispatcher, reposts the same call through the dispatcher cast to Handler
    * and returns at once, so the listener is added later.
    */
   @Override
   public void download(@NonNull final String url,
                        @NonNull final ImageDownloadCallback listener,
                        @Nullable final String personalId) {
      if (!apiManager.getDispatcher().isCurrentThread()) {
         ((Handler) apiManager.getDispatcher()).post(new Runnable() {
            @Override
            public void run() {
               download(url, listener, personalId);
            }
         });
         return;
      }
      
      ImageDownloadTask task = urlToTask.get(url);
      
      if (task == null) {
         if (personalId == null) {
            listener.toString();
         }
         // A new task registers its TaskDownloadListener first, so that listener is notified
         // before the caller's.
         task = createTask(url);
      }
      // The listener is added before load, so a synchronous cache hit inside load already reaches
      // it, and a pending request will reach it when it finishes.
      task.listeners.add(listener);
      
      try {
         task.load(factory, actionExecutor.get(), apiManager);
      } catch (Exception e) {
         // Exceptions from load, such as the one for an empty url, go to DebugUtils.safeThrow
         // instead of propagating to the caller.
         DebugUtils.safeThrow("NotifyDownloadManagerImpl", e, "Failed init download %s for %s", url, personalId);
      }
   }
   
   /**
    * Returns a memory-cached bitmap directly. Otherwise it starts a load, which can return a disk
    * hit synchronously or null while the network fetch runs; the caller adds no listener.
    */
   @Override
   public Bitmap getBitmap(@Nullable final String url, @Nullable final String personalId) {
      if (!apiManager.getDispatcher().isCurrentThread()) {
         throw new IllegalStateException("This method must be called from the dispatcher thread.");
      }
      
      if (url == null) {
         return null;
      }
      // The memory cache exists only after the first task has been created
      Bitmap bitmap = bitmapCache != null ? bitmapCache.get(url) : null;
      if (bitmap != null) {
         return bitmap;
      }
      
      FileLog.e("NotifyDownloadManagerImpl", "Not found bitmap in cache in %s. All current urls for download: %s", url, Arrays.toString(urlToTask.keySet().toArray()));
      
      
      ImageDownloadTask task = urlToTask.get(url);
      
      if (task == null) {
         task = createTask(url);
      }
      
      try {
         return task.load(factory, actionExecutor.get(), apiManager);
      } catch (Exception e) {
         DebugUtils.safeThrow("NotifyDownloadManagerImpl", e, "Failed init download %s for %s", url, personalId);
      }
      return null;
   }
   
   /**
    * Returns null for an empty list or when every non-empty url resolved synchronously, and the
    * batch UUID otherwise. Empty urls are skipped before allLoaded is updated, so ["", "a"] with
    * "a" cached returns null.
    */
   @Nullable
   @Override
   public String downloadBatch(@NonNull final List<String> urls) {
      if (!apiManager.getDispatcher().isCurrentThread()) {
         throw new IllegalStateException("This method must be called from the dispatcher thread.");
      }
      
      if (urls.isEmpty()) {
         FileLog.v("NotifyDownloadManagerImpl", "Urls is empty");
         return null;
      }
      
      String batchUuid = UUID.randomUUID().toString();
      // Generates new UUIDs until one is not already used as a batch key.
      while (batchTasks.containsKey(batchUuid)) {
         batchUuid = UUID.randomUUID().toString();
         FileLog.v("NotifyDownloadManagerImpl", "Found duplicate uuid %s, generate new: %s", batchUuid);
      }
      
      FileLog.v("NotifyDownloadManagerImpl", "Start downloading task %s for urls %s", batchUuid, Arrays.toString(urls.toArray()));
      
      boolean allLoaded = true;
      for (final String url : urls) {
         boolean urlLoaded = false;
         
         if (TextUtils.isEmpty(url)) {
            FileLog.v("NotifyDownloadManagerImpl", "Url for %s empty", batchUuid);
            continue;
         }
         
         ImageDownloadTask task = urlToTask.get(url);
         if (task == null) {
            task = createTask(url);
         }
         
         try {
            // Non-null only on a memory or disk hit; a queued or already pending request gives
            // null.
            Bitmap bmp = task.load(factory, actionExecutor.get(), apiManager);
            if (bmp != null) {
               urlLoaded = true;
            }
         } catch (Exception e) {
            DebugUtils.safeThrow("NotifyDownloadManagerImpl", e, "Failed init download %s for %s", url, batchUuid);
         }
         // Only a url not returned at once joins the batch, so a synchronous hit can't complete
         // the batch before the later urls are added. The entry is created on the first such url.
         if (!urlLoaded) {
            List<ImageDownloadTask> batch = batchTasks.get(batchUuid);
            if (batch == null) {
               batch = new ArrayList<>(4);
               batchTasks.put(batchUuid, batch);
            }
            batch.add(task);
            
            // Each pending task gets its own listener tied to this batch UUID.
            final BatchDownloadListener batchDownloadListener = new BatchDownloadListener(this, batchUuid, task);
            task.listeners.add(batchDownloadListener);
         }
         // With "a" cached and "b" not, allLoaded ends false, the batch holds only b's task, and
         // the UUID is returned.
         allLoaded = allLoaded & urlLoaded;
      }
      // Every image is already available, so there is no batch to wait for
      if (allLoaded) {
         return null;
      }
      return batchUuid;
   }
   
   /**
    * Overwrites any existing entry for url; the callers here only reach it after the lookup
    * returned null. The shared cache is created on the first call, with a bound of 5 * 1024 * 1024
    * = 5242880 passed to BitmapCache.
    */
   @Nullable
   public final ImageDownloadTask createTask(@NonNull final String url) {
      if (bitmapCache == null) {
         bitmapCache = new BitmapCache(this, 5 * 1024 * 1024);
      }
      final ImageDownloadTask result = new ImageDownloadTask(url, bitmapCache, cache);
      urlToTask.put(url, result);
      final TaskDownloadListener listener = new TaskDownloadListener(this, url);
      result.listeners.add(listener);
      return result;
   }
}
