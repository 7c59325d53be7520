/*
 * Shows a JSON string passed in the launching intent's "json" extra as a tree of views. onCreate
 * parses it with Gson and hands the root to getRootJsonView. That method turns a scalar into one
 * text line, an array into one collapsible section, and an object into a flat list of child views
 * added straight to the root layout. Nested objects and arrays go through getJsonView, which
 * recurses via getJsonObjectView and getJsonArrayView. Each nested section inflates
 * item_json_element and wires its show_full view to hide or show that section's content.
 */
package ru.pelraro.lanrabex.debug.inapp;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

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
    private JsonParser gsonParser = new JsonParser();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_json_viewer);

        rootLayout = (LinearLayout)findViewById(R.id.root_layout);

        // A missing or empty extra shows a single error line instead of parsing anything.
        final String messageDataJson = getIntent().getStringExtra("json");
        if (TextUtils.isEmpty(messageDataJson)) {
            TextView errorView = new TextView(this);
            errorView.setText("Json not found");
            rootLayout.addView(errorView);
            return;
        }

        // Gson throws JsonSyntaxException for malformed text; a valid document may be an object,
        // an array, a primitive or null.
        final JsonElement jsonElement = gsonParser.parse(messageDataJson);
        for (View view : getRootJsonView(jsonElement, rootLayout))
            rootLayout.addView(view);
    }

    private List<View> getRootJsonView(JsonElement jsonElement, ViewGroup parentView) {
        // A scalar root has no key, so only its raw JSON form is shown; a string value keeps its
        // quotes.
        if (jsonElement.isJsonPrimitive() || jsonElement.isJsonNull()) {
            TextView valueView = new TextView(this);
            valueView.setText(jsonElement.toString());
            return Collections.singletonList((View)valueView);

        } else if (jsonElement.isJsonArray()) {
            return Collections.singletonList(getJsonArrayView(jsonElement.getAsJsonArray(), "Json Array", parentView));

        } else {
            final JsonObject object = jsonElement.getAsJsonObject();
            final List<View> views = new ArrayList<>();
            // Scalars are appended while nested objects and arrays are inserted at the front, so
            // containers come first in reverse key order. For keys a=1, b={}, c=[], d=2 the views
            // end up as c, b, a, d.
            for (String key : object.keySet()) {
                JsonElement element = object.get(key);
                if (element.isJsonPrimitive() || element.isJsonNull())
                    views.add(getJsonView(element, key, parentView));
                else
                    views.add(0, getJsonView(element, key, parentView));
            }
            return views;
        }
    }

    private View getJsonView(JsonElement jsonElement, String key, ViewGroup parentView) {
        if (jsonElement.isJsonPrimitive() || jsonElement.isJsonNull()) {
            TextView valueView = new TextView(this);
            valueView.setText(key + "=" + jsonElement.toString());
            return valueView;

        } else if (jsonElement.isJsonObject()) {
            return getJsonObjectView(jsonElement.getAsJsonObject(), key, parentView);

        } else if (jsonElement.isJsonArray()) {
            return getJsonArrayView(jsonElement.getAsJsonArray(), key, parentView);

        } else {
            // Reached only for an element that is none of the four kinds checked above.
            throw new RuntimeException("Unknown element " + jsonElement);
        }
    }

    private View getJsonArrayView(JsonArray array, String key, ViewGroup parentView) {
        ViewGroup layout = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.item_json_element, parentView, false);

        TextView title = (TextView)layout.findViewById(R.id.json_title);
        View showFullView = layout.findViewById(R.id.show_full);
        final LinearLayout content = (LinearLayout)layout.findViewById(R.id.json_content);
        // Each click flips the content between VISIBLE and GONE; the starting state comes from the
        // inflated layout.
        showFullView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isVisible = content.getVisibility() == View.VISIBLE;
                content.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            }
        });
        title.setText(key);

        // Array items are labelled by their position, so a three-item array shows keys 0, 1 and 2,
        // each going through getJsonView.
        for (int index = 0; index < array.size(); index++) {
            final JsonElement jsonElement = array.get(index);
            content.addView(getJsonView(jsonElement, String.valueOf(index), layout));
        }

        return layout;
    }

    private View getJsonObjectView(JsonObject object, String key, ViewGroup parentView) {
        ViewGroup layout = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.item_json_element, parentView, false);

        TextView title = (TextView)layout.findViewById(R.id.json_title);
        View showFullView = layout.findViewById(R.id.show_full);
        final LinearLayout content = (LinearLayout)layout.findViewById(R.id.json_content);
        showFullView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isVisible = content.getVisibility() == View.VISIBLE;
                content.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            }
        });
        title.setText(key);

        // Same ordering as the root object: containers are inserted at index 0 and scalars
        // appended, and only then is the list added to content.
        List<View> views = new ArrayList<>();
        for (String objectKey : object.keySet()) {
            JsonElement element = object.get(objectKey);
            if (element.isJsonPrimitive() || element.isJsonNull())
                views.add(getJsonView(element, objectKey, parentView));
            else
                views.add(0, getJsonView(element, objectKey, parentView));
        }

        for (View view : views)
            content.addView(view);

        return layout;
    }
}
