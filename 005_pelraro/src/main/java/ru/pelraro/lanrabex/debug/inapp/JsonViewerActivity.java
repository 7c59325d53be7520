/*
 * Shows a JSON string passed in the launching intent's "json" extra as a tree of Android views.
 * onCreate parses the text with Gson and hands the root element to getRootJsonView. That method
 * turns a primitive or null into one text line, an array into one collapsible block, and an object
 * into a list of per-key views. getJsonView sorts each value by kind and recurses through
 * getJsonArrayView and getJsonObjectView. Those two inflate item_json_element, set its title and
 * fill its json_content layout with child views, and each block's show_full view folds its own
 * content.
 */
package ru.pelraro.lanrabex.debug.inapp;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.lanrabex.R;

public class JsonViewerActivity extends AppCompatActivity {

    private LinearLayout rootLayout;

    /**
     * Created in the constructor and reused for the single parse done in onCreate.
     */
    private final JsonParser gsonParser;

    public JsonViewerActivity() {
        gsonParser = new JsonParser();
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_json_viewer);
        rootLayout = findViewById(R.id.root_layout);

        final Bundle extras = getIntent().getExtras();
        // A missing extras bundle and a missing key both give null, and TextUtils.isEmpty treats
        // null and "" alike, so either case shows only the "Json not found" line and returns.
        final String json = extras == null ? null : extras.getString("json", null);
        if (TextUtils.isEmpty(json)) {
            TextView jsonText = new TextView(JsonViewerActivity.this);
            jsonText.setText("Json not found");
            rootLayout.addView(jsonText);
            return;
        }

        // The returned views go straight into root_layout; rootLayout is passed down only as the
        // inflation parent, and inflating with attachToRoot false does not attach the blocks to
        // it.
        for (View v : getRootJsonView(gsonParser.parse(json), rootLayout)) {
            rootLayout.addView(v);
        }
    }

    private List<View> getRootJsonView(JsonElement json, ViewGroup parent) {
        if (json.isJsonPrimitive() || json.isJsonNull()) {
            TextView jsonText = new TextView(JsonViewerActivity.this);
            // Gson's toString renders the element as JSON text, so a string shows with its quotes
            // and a JSON null shows as null.
            jsonText.setText(json.toString());
            return Collections.<View>singletonList(jsonText);
        }
        if (json.isJsonArray()) {
            return Collections.singletonList(getJsonArrayView(json.getAsJsonArray(), "Json Array", parent));
        }

        final JsonObject jsonObject = json.getAsJsonObject();
        List<View> primitiveViews = new ArrayList<>();
        // nested objects and arrays go first, primitive values after them
        for (String key : jsonObject.keySet()) {
            JsonElement value = jsonObject.get(key);
            if (value.isJsonPrimitive() || value.isJsonNull()) {
                primitiveViews.add(getJsonView(value, key, parent));
            } else {
                // Inserting at index 0 also reverses the nested values among themselves: keys a
                // (object), b (number), c (array) come out as c, a, b.
                primitiveViews.add(0, getJsonView(value, key, parent));
            }
        }
        return primitiveViews;
    }

    private View getJsonView(JsonElement json, String key, ViewGroup parent) {
        if (json.isJsonPrimitive() || json.isJsonNull()) {
                TextView jsonText = new TextView(JsonViewerActivity.this);
                jsonText.setText(key + "=" + json.toString());
                return jsonText;
        }

        if (json.isJsonObject()) {
            return getJsonObjectView(json.getAsJsonObject(), key, parent);
        }

        if (json.isJsonArray()) {
            return getJsonArrayView(json.getAsJsonArray(), key, parent);
        }

        // Reached only if an element is none of primitive, null, object or array.
        throw new RuntimeException("Unknown element " + json);
    }

    private View getJsonArrayView(JsonArray array, String title, ViewGroup parent) {
        ViewGroup containerLayout = (ViewGroup) LayoutInflater.from(JsonViewerActivity.this).inflate(R.layout.item_json_element, parent, false);
        TextView titleView = containerLayout.findViewById(R.id.json_title);
        View fullView = containerLayout.findViewById(R.id.show_full);
        final LinearLayout contentLayout = containerLayout.findViewById(R.id.json_content);
        // Clicking show_full flips json_content between VISIBLE and GONE; any state other than
        // VISIBLE, including INVISIBLE, is switched to VISIBLE.
        fullView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contentLayout.getVisibility() == View.VISIBLE) {
                    contentLayout.setVisibility(View.GONE);
                } else {
                    contentLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        titleView.setText(title);

        // Array elements have no keys, so each child is labelled with its index, giving lines such
        // as 0=true and 1="x".
        for (int i = 0; i < array.size(); i++) {
            contentLayout.addView(getJsonView(array.get(i), String.valueOf(i), containerLayout));
        }
        return containerLayout;
    }

    private View getJsonObjectView(JsonObject object, String title, ViewGroup parent) {
        ViewGroup containerLayout = (ViewGroup) LayoutInflater.from(JsonViewerActivity.this).inflate(R.layout.item_json_element, parent, false);
        TextView titleView = containerLayout.findViewById(R.id.json_title);
        View fullView = containerLayout.findViewById(R.id.show_full);
        final LinearLayout contentLayout = containerLayout.findViewById(R.id.json_content);
        fullView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contentLayout.getVisibility() == View.VISIBLE) {
                    contentLayout.setVisibility(View.GONE);
                } else {
                    contentLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        titleView.setText(title);

        List<View> views = new ArrayList<>();
        for (String key : object.keySet()) {
            JsonElement jsonElement = object.get(key);
            // Same ordering as the root object: nested values are pushed to the front in reverse
            // key order and primitives appended in key order, and the views reach json_content
            // only once the list is complete.
            if (jsonElement.isJsonPrimitive() || jsonElement.isJsonNull()) {
                views.add(getJsonView(jsonElement, key, parent));
            } else {
                views.add(0, getJsonView(jsonElement, key, parent));
            }
        }

        for (View v : views) {
            contentLayout.addView(v);
        }
        return containerLayout;
    }
}
