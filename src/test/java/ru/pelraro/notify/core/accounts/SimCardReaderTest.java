/*
 * Configures Robolectric's telephony shadow with one ready SIM and reads it through
 * SimCardReaderImpl. No phone-state permission is granted, so the reader is expected to return one
 * entry with no IMSI, operator and country still filled, and state "no_permission" instead of
 * ready. As a result, hasAtLeastOneReadySim must return false even though the shadow reports
 * SIM_STATE_READY.
 */
package ru.pelraro.notify.core.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SimCardReaderTest {

    @Test
    public void withoutPhoneStatePermissionTheSimIsReadButMarked() {
        final Context context = RuntimeEnvironment.getApplication();
        final TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Shadows.shadowOf(telephony).setSimOperatorName("Operator");
        Shadows.shadowOf(telephony).setSimCountryIso("ru");
        Shadows.shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);

        final SimCardData data = new SimCardReaderImpl(context).getSimCardData();

        assertEquals(1, data.size());
        assertNull(data.get(0).imsi);
        assertEquals("Operator", data.getData(SimCardData.SimDataType.SIM_OPERATOR_NAMES));
        assertEquals("ru", data.getData(SimCardData.SimDataType.SIM_ISO_COUNTRY_CODES));
        // The real SIM_STATE_READY is replaced by "no_permission" in the state data, which is why
        // no SIM counts as ready below.
        assertEquals("no_permission", data.getData(SimCardData.SimDataType.SIM_STATES));
        assertFalse(data.hasAtLeastOneReadySim());
    }
}
