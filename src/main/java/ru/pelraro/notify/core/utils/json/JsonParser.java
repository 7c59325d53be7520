package ru.pelraro.notify.core.utils.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import ru.pelraro.notify.core.utils.FileLog;

/**
 * JSON through Gson: objects are built by their no-argument constructors and filled field by
 * field, enum constants go by name or by their @SerializedName. Bad JSON is Gson's unchecked
 * JsonParseException. An org.json JSONObject field (push metadata) is read and written as the JSON
 * object it holds.
 */
public final class JsonParser {

    private static final String LOG_TAG = "JsonParser";
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(JSONObject.class, new JSONObjectAdapter())
            .create();

    private JsonParser() {
    }

    public static <T> T fromJson(String json, @NonNull Class<T> cls) throws JsonParseException {
        return GSON.fromJson(json, cls);
    }

    /**
     * Like fromJson, but null when the JSON can't be parsed.
     */
    @Nullable
    public static <T> T fromJsonSafe(String json, @NonNull Class<T> cls) {
        try {
            return GSON.fromJson(json, cls);
        } catch (JsonParseException e) {
            FileLog.e(LOG_TAG, "failed to parse " + cls.getSimpleName(), e);
            return null;
        }
    }

    @NonNull
    public static String toJson(Object object) throws JsonParseException {
        return GSON.toJson(object);
    }

    private static final class JSONObjectAdapter extends TypeAdapter<JSONObject> {
        @Override
        public void write(JsonWriter out, JSONObject value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.jsonValue(value.toString());
            }
        }

        @Override
        public JSONObject read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            try {
                return new JSONObject(com.google.gson.JsonParser.parseReader(in).toString());
            } catch (JSONException e) {
                throw new JsonParseException(e);
            }
        }
    }
}
