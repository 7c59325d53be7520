/*
 * Subclasses supply the method name, params, body and parsing. execute() builds the URL with
 * getRequestUrl, optionally gzips the body and sends it through HttpConnectionImpl. It hands the
 * returned bytes to parseAnswer and links the response back to this request with setOwner. By
 * default the hooks give no host, no params, no body, no signature and no set method, so a
 * subclass overrides only what it needs. getId comes from getRequestData; ActionExecutorImpl uses
 * that id to match and replace pending requests.
 */
package ru.pelraro.notify.core.requests;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.HttpConnection;
import ru.pelraro.notify.core.utils.HttpConnectionImpl;
import ru.pelraro.notify.core.utils.ServerException;
import com.google.gson.JsonParseException;

/**
 * An HTTP call to the API, made on the calling thread by execute(). The URL is
 * getApiHost() + getApiPath() with the method params (and the signature) as its query.
 */
public abstract class RequestBase<T extends ResponseBase> {

    private static final String TAG = "RequestBase";
    private static final String SIGNATURE_PARAM = "signature";

    protected final Context context;
    protected final NetworkManager network;
    protected final ApplicationModule.ApplicationStartConfig appConfig;

    protected RequestBase(@NonNull Context context, @NonNull NetworkManager network,
                          @NonNull ApplicationModule.ApplicationStartConfig appConfig) {
        this.context = context;
        this.network = network;
        this.appConfig = appConfig;
    }

    /**
     * @throws ServerException for an answer outside 2xx
     */
    @SuppressWarnings("unchecked")
    public T execute() throws NoSuchAlgorithmException, ClientException, ServerException, IOException {
        String url = getRequestUrl();
        byte[] body = getPostData();
        // Gzip applies only when there is a body and the subclass asks for it; otherwise sent is
        // the very same array object as body.
        byte[] sent = body != null && postGzipData() ? gzip(body) : body;
        HttpConnectionImpl.Builder builder = HttpConnectionImpl.getBuilder(url, getHttpMethod(), sent);
        // Decided on the uncompressed body, so a gzipped JSON body gets both the Content-Type and
        // Content-Encoding headers.
        if (body != null && postJsonData()) {
            builder.addHeader("Content-Type", "application/json; charset=utf-8");
        }
        // Reference comparison: the arrays differ only when gzip produced a new one, which is
        // exactly when the encoding header is needed.
        if (sent != body) {
            builder.addHeader("Content-Encoding", "gzip");
        }
        FileLog.v(TAG, "request %s", url);
        byte[] answer = builder.build().getResponseAsBytes();
        try {
            T response = parseAnswer(answer);
            response.setOwner(this);
            return response;
        } catch (JsonParseException e) {
            // Parse failures are rethrown as ClientException, so callers of execute() never see a
            // Gson exception.
            throw new ClientException(e);
        }
    }

    /**
     * Reads the answer's body; a JSON answer by default.
     */
    protected T parseAnswer(@NonNull byte[] body) throws IOException, JsonParseException {
        // Always decoded as UTF-8.
        return parseJsonAnswer(new String(body, StandardCharsets.UTF_8));
    }

    protected abstract T parseJsonAnswer(String body) throws JsonParseException;

    protected abstract String getMethodName();

    @Nullable
    protected String getApiHost() {
        // StringBuilder.append turns a null host into the text "null", so a subclass that is
        // actually executed supplies its own host.
        return null;
    }

    protected String getApiPath() {
        return getMethodName();
    }

    protected String getRequestUrl() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        ApiRequestParams params = getMethodParams();
        StringBuilder url = new StringBuilder();
        url.append(getApiHost()).append(getApiPath());
        String separator = "?";
        // Parameter order follows HashMap iteration and is not fixed. Keys and values are
        // URL-encoded, so {a: "x y"} gives ?a=x+y.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            url.append(separator).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            separator = "&";
        }
        if (isSignatureRequired()) {
            // Signed over the same params object and appended last, after "?" when there are no
            // params or after "&" otherwise, for example ?a=1&signature=....
            url.append(separator).append(SIGNATURE_PARAM).append('=').append(encode(getSignature(params)));
        }
        return url.toString();
    }

    protected ApiRequestParams getMethodParams() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        return new ApiRequestParams();
    }

    protected boolean isSignatureRequired() {
        return false;
    }

    protected String getSignature(@NonNull ApiRequestParams params) throws UnsupportedEncodingException {
        // Reached when a subclass turns on isSignatureRequired without also overriding this
        // method.
        throw new UnsupportedOperationException("Signature is not supported by " + getClass().getSimpleName());
    }

    @Nullable
    protected byte[] getPostData() throws ClientException {
        return null;
    }

    protected boolean postJsonData() {
        return false;
    }

    protected boolean postGzipData() {
        return false;
    }

    /**
     * POST when there is a body, otherwise GET.
     */
    @Nullable
    protected HttpConnection.Method getHttpMethod() {
        return null;
    }

    protected abstract RequestPersistentId getRequestData();

    public abstract RequestSerializedData getSerializedData() throws JsonParseException;

    public String getApiNameForStatistics() {
        return getMethodName();
    }

    /**
     * The address this request loads, for requests that load content; null otherwise.
     */
    @Nullable
    public String getUrl() {
        return null;
    }

    public String getId() {
        // For ConstantRequestData built without an explicit id, this is the constant string
        // itself.
        return getRequestData().getId();
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        // Form encoding in UTF-8: spaces become + and non-ASCII characters become %XX escapes of
        // their bytes.
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the gzip stream before toByteArray, which writes the gzip
        // trailer; reading out any earlier would give an incomplete stream.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        }
        return out.toByteArray();
    }
}
