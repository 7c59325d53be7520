package ru.pelraro.lanrabex.requests;

import android.content.Context;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.io.IOException;
import java.io.OutputStream;

import ru.pelraro.lanrabex.requests.response.ContentApiResponse;
import ru.pelraro.lanrabex.storage.ContentStorage;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.RequestSerializedData;
import com.google.gson.JsonParseException;
import ru.pelraro.notify.core.utils.json.JsonParser;

/**
 * GET of an absolute content url (an image from a push). The body is written to the content cache
 * under the url, and the response reads it back from there.
 */
public class ContentApiRequest extends ConstantDataRequest<ContentApiResponse> {

    @NonNull
    public final Lazy<ContentStorage> cache;

    /**
     * The tag names the caller only. The url is the persistent id, so downloads of different urls
     * do not replace each other while pending.
     */
    public ContentApiRequest(@NonNull Context context,
                             @NonNull NetworkManager network,
                             @NonNull ApplicationModule.ApplicationStartConfig appStartConfig,
                             @NonNull Lazy<ContentStorage> cache,
                             @NonNull String url,
                             @NonNull String tag) {
        super(context, network, appStartConfig, new ConstantRequestData(url, null));
        this.cache = cache;
    }

    public ContentApiRequest(@NonNull Context context,
                             @NonNull NetworkManager network,
                             @NonNull ApplicationModule.ApplicationStartConfig appStartConfig,
                             @NonNull Lazy<ContentStorage> cache,
                             @NonNull RequestSerializedData serialized) {
        super(context, network, appStartConfig, JsonParser.fromJson(serialized.json, ConstantRequestData.class));
        this.cache = cache;
    }

    @NonNull
    @Override
    public String getUrl() {
        return data.getData();
    }

    @NonNull
    @Override
    public String getApiNameForStatistics() {
        return "content";
    }

    @Override
    public ContentApiResponse parseAnswer(@NonNull byte[] body) throws IOException {
        final ContentStorage.ContentEditor editor = cache.get().openEditor(getUrl());
        if (editor == null) {
            throw new IOException("No cache for " + getUrl());
        }
        try (OutputStream out = editor.newOutputStream()) {
            out.write(body);
        } catch (IOException e) {
            editor.abort();
            throw e;
        }
        final ContentApiResponse response = new ContentApiResponse();
        response.content = editor.newInputStream();
        return response;
    }

    /**
     * Content is not JSON; execute reads it through parseAnswer.
     */
    @Override
    public ContentApiResponse parseJsonAnswer(String body) throws JsonParseException {
        throw new JsonParseException("Content answer is not JSON");
    }
}
