/*
 * Checks that values written through one Settings2 instance are read back by a new instance over
 * the same store name, both for the Bluetooth device and for booleans stored as strings.
 */
package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Settings2Test {

    /**
     * Each call builds a new instance, so a read here cannot rely on the instance that did the
     * write.
     */
    private static Settings2 settings() {
        return new Settings2(RuntimeEnvironment.getApplication(), "SyrazoQuarotec");
    }

    @Test
    public void bluetoothAddressSavedWithDeviceReadsBack() {
        settings().setBtDevice("OBDII", "00:1D:A5:68:98:8B");

        // A fresh instance, as the OBD service reads it
        assertEquals("00:1D:A5:68:98:8B", settings().getBthAddress());
        assertEquals("OBDII", settings().getBtName());
    }

    @Test
    public void booleanWrittenAsStringIsReadByHasTrueValue() {
        Settings2 s = settings();
        s.setBooleanAsString("taximode", true);
        assertTrue(settings().hasTrueValue("taximode"));

        s.setBooleanAsString("taximode", false);
        assertFalse(settings().hasTrueValue("taximode"));
    }
}
