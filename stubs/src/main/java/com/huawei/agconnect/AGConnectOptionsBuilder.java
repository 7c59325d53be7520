/*
 * Stand-in for the Huawei HMS SDK, which no registry here serves: only the members that
 * ru.pelraro.lanrabex calls. It answers as a device without HMS Core (availability, advertising
 * id, install referrer); push tokens are made and kept on the device.
 */
package com.huawei.agconnect;

import android.content.Context;

public class AGConnectOptionsBuilder {
    public AGConnectOptions build(Context context) {
        return new AGConnectOptions(context);
    }
}
