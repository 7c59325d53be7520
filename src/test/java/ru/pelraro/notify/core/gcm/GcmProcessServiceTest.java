/*
 * Checks that GcmProcessService.checkLanrabexMessage accepts a message only when the sender
 * matches the app's lanrabex_server_id and the data's source is "lanrabex". Changing either of the
 * two alone must make it return false.
 */
package ru.pelraro.notify.core.gcm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.lanrabex.R;

@RunWith(RobolectricTestRunner.class)
public class GcmProcessServiceTest {

    @Test
    public void tellsThisSdkMessageFromOthers() {
        Context context = RuntimeEnvironment.getApplication();
        String serverId = context.getString(R.string.lanrabex_server_id);
        Map<String, String> data = new HashMap<>();
        data.put("source", "lanrabex");
        data.put("type", "ping");

        assertTrue(GcmProcessService.checkLanrabexMessage(context, serverId, data));
        // Same data with a different sender id is rejected.
        assertFalse(GcmProcessService.checkLanrabexMessage(context, "another sender", data));
        data.put("source", "another sdk");
        // Correct sender but a different source value is rejected too.
        assertFalse(GcmProcessService.checkLanrabexMessage(context, serverId, data));
    }
}
