/*
 * Checks that, with auto-connect on and OBD off, the start broadcast heard by the receiver of a
 * running BTPollServiceQuarotec starts FusedGPSService flagged as an automatic start. Settings are
 * written first, then the poll service is created, then the broadcast is sent.
 */
package syrazo.taximetter.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.Settings2;
import syrazo.taximetter.gps.FusedGPSService;
import syrazo.taximetter.services.BTPollServiceQuarotec;

@RunWith(RobolectricTestRunner.class)
public class QuarotecBroadcastTest {

    /** The OBD branch runs in OBDServiceTest.autoStartedTripEndsWhenTheEngineStops. */
    @Test
    public void autoStartWithoutObdStartsTheGpsTrip() {
        Application app = RuntimeEnvironment.getApplication();
        // With OBD switched off, the receiver is expected to start a GPS trip rather than an OBD
        // one.
        Settings2 settings = new Settings2(app, "SyrazoQuarotec");
        settings.setBooleanAsString("autoconnect", true);
        settings.setOdb(false);

        // The poll service registers the receiver while it runs.
        Robolectric.buildService(BTPollServiceQuarotec.class).create();
        app.sendBroadcast(new Intent("syrazo.taximetter.TaxiBroadcast.Quarotec.start"));
        // sendBroadcast only queues delivery on the main looper, so idling it runs the receiver
        // before the started services are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent gps = shadowOf(app).getNextStartedService();
        assertEquals(FusedGPSService.class.getName(), gps.getComponent().getClassName());
        // A default of false makes a missing AUTOSTART extra fail the check.
        assertTrue(gps.getBooleanExtra("AUTOSTART", false));
    }
}
