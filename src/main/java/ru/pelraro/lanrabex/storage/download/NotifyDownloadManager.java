package ru.pelraro.lanrabex.storage.download;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import ru.pelraro.lanrabex.storage.bitmap.ImageDownloadCallback;
import ru.pelraro.notify.core.api.ApiPlugin;

/**
 * Loads images and serves them from memory. Download re-posts itself to the dispatcher thread, and
 * the other calls must already run there.
 */
public interface NotifyDownloadManager extends ApiPlugin
{
	/**
	 * Загружает по заданной ссылке изображение
	 *
	 * @param url        Ссылка для загрузки
	 * @param listener   {@link ImageDownloadCallback}
	 * @param personalId {@link String}
	 */
	void download(@NonNull String url,
	              @NonNull ImageDownloadCallback listener,
	              @Nullable String personalId);

	/**
	 * Вернет закэшированный bitmap для заданного url
	 *
	 * @param url        Ссылка для заданного bitmap
	 * @param personalId {@link String}
	 * @return Закэшированный bitmap
	 */
	@Nullable
	Bitmap getBitmap(@Nullable String url, @Nullable String personalId);

	/**
	 * Starts loading every url and returns a batch id to wait on. Returns null when there is
	 * nothing to wait for: an empty list, or every image already available.
	 */
	@Nullable
	String downloadBatch(@NonNull List<String> urls);
}
