/*
 * Renders the JSON string from the "json" extra as a tree of views. Primitive and null values
 * become "key=value" text rows. Objects and arrays become inflated item_json_element blocks
 * holding a title and a content area, whose visibility the show_full view toggles. buildViews
 * handles the root and buildView dispatches each child, recursing through buildArrayView and
 * buildObjectView. Within an object, nested objects and arrays are placed ahead of the primitive
 * entries.
 */
package ru.pelraro.lanrabex.debug.common;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ru.pelraro.lanrabex.debug.R;

public class JsonViewerActivity extends AppCompatActivity {

    private List<View> buildViews(JsonElement element, ViewGroup parent) {
        // A bare primitive root is shown without a key; toString keeps JSON quoting, so a string
        // appears with its quotes.
        if(element.isJsonPrimitive() || element.isJsonNull()) {
            TextView textView = new TextView(this);
            textView.setText(element.toString());
            return Collections.singletonList(textView);
        }
        if(element.isJsonArray()) {
            JsonArray json = element.getAsJsonArray();
            // A root array gets a fixed title because it has no key of its own.
            View arrayView = buildArrayView(json, "Json Array", parent);
            return Collections.singletonList(arrayView);
        }

        // A root object's entries go straight into the root layout, with no enclosing titled
        // block.
        JsonObject jsonObject = element.getAsJsonObject();
        Set<String> keys = jsonObject.keySet();
        List<View> result = new ArrayList<>();
        for(String key : keys) {
            JsonElement subElement = jsonObject.get(key);
            if(subElement.isJsonPrimitive() || subElement.isJsonNull()) {
                result.add(buildView(subElement, key, parent));
            }else {
                // Inserting at index 0 puts nested entries first and reverses their order, for
                // example keys a(object), b(object), c(number) give b, a, c.
                result.add(0,buildView(subElement, key, parent));
            }
        }
        return result;
    }

    private View buildView(JsonElement subElement, String key, ViewGroup parent) {
        if(subElement.isJsonPrimitive() || subElement.isJsonNull()) {
            TextView textView = new TextView(this);
            textView.setText(key + "=" + subElement.toString());
            return textView;
        }
        if(subElement.isJsonObject()) {
            return buildObjectView(subElement.getAsJsonObject(), key, parent);
        }
        if(subElement.isJsonArray()) {
            return buildArrayView(subElement.getAsJsonArray(), key, parent);
        }
        // Reached only by an element of none of the four Gson kinds handled above.
        throw new RuntimeException("Unknown element " + subElement);
    }

    private View buildArrayView(JsonArray jsonArray, String key, ViewGroup parent) {
        ViewGroup layout = (ViewGroup) LayoutInflater.from(JsonViewerActivity.this)
                .inflate(R.layout.item_json_element, parent, false);
        TextView keyView = layout.findViewById(R.id.json_title);
        View showHideView = layout.findViewById(R.id.show_full);
        LinearLayout contentLayout = layout.findViewById(R.id.json_content);

        // Each click flips the content between VISIBLE and GONE, so a block can be collapsed and
        // reopened.
        showHideView.setOnClickListener(v -> {
            toggleVisibility(contentLayout);
        });

        keyView.setText(key);
        for(int i = 0; i < jsonArray.size(); i++){
            // Array items are keyed by their index, so a number at index 0 shows as "0=5"; the
            // block itself is the parent for inflating nested blocks.
            contentLayout.addView(buildView(jsonArray.get(i), String.valueOf(i), layout));
        }
        return layout;
    }

    private View buildObjectView(JsonObject jsonObject, String key, ViewGroup parent) {
        ViewGroup layout = (ViewGroup) LayoutInflater.from(JsonViewerActivity.this)
                .inflate(R.layout.item_json_element, parent, false);
        TextView keyView = layout.findViewById(R.id.json_title);
        View showHideView = layout.findViewById(R.id.show_full);
        LinearLayout contentLayout = layout.findViewById(R.id.json_content);

        showHideView.setOnClickListener(v -> {
            toggleVisibility(contentLayout);
        });

        keyView.setText(key);

        // Orders entries the same way as buildViews does for the root: nested blocks first, in
        // reverse order, then primitives in key order.
        Set<String> keys = jsonObject.keySet();
        List<View> result = new ArrayList<>();
        for(String sub : keys) {
            JsonElement subElement = jsonObject.get(sub);
            if(subElement.isJsonPrimitive() || subElement.isJsonNull()) {
                result.add(buildView(subElement, sub, parent));
            }else {
                result.add(0, buildView(subElement, sub, parent));
            }
        }

        for(View view : result){
            contentLayout.addView(view);
        }
        return layout;
    }

    private void toggleVisibility(@NonNull View v) {
        // Any state other than VISIBLE, including INVISIBLE, switches to VISIBLE.
        if(v.getVisibility() == View.VISIBLE) {
            v.setVisibility(View.GONE);
        }else {
            v.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_json_viewer);

        LinearLayout view = findViewById(R.id.root_layout);
        // A missing or empty "json" string shows the "Json not found" message instead of a tree.
        String json = getIntent().getExtras().getString("json", null);

        if(TextUtils.isEmpty(json)){
            TextView textView = new TextView(JsonViewerActivity.this);
            textView.setText("Json not found");
            view.addView(textView);
            return;
        }

        // Malformed JSON makes parseString throw, and nothing here catches it.
        JsonElement element = JsonParser.parseString(json);
        final List<View> views = buildViews(element, view);
        for(View v : views) {
            view.addView(v);
        }

    }
}
