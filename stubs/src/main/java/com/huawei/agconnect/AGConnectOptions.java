/*
 * Stand-in for the Huawei HMS SDK, which no registry here serves: only the members that
 * ru.pelraro.lanrabex calls. It answers as a device without HMS Core (availability, advertising
 * id, install referrer); push tokens are made and kept on the device.
 */
package com.huawei.agconnect;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/** Reads a path such as "client/project_id" from the app's assets/agconnect-services.json. */
public class AGConnectOptions {
    private final Context context;

    AGConnectOptions(Context context) {
        this.context = context;
    }

    public String getString(String path) {
        try (InputStream in = context.getAssets().open("agconnect-services.json");
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            Object node = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
            for (String part : path.split("/")) {
                node = ((JSONObject) node).opt(part);
                if (node == null) {
                    return null;
                }
            }
            return node.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
