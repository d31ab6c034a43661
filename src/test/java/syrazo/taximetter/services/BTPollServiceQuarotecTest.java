/*
 * Checks that a licence refusal stops auto-connect. With OBD and auto-connect on, Bluetooth
 * turning on makes the manifest's receiver start the poll service. That service stops itself
 * without starting discovery. Afterwards, the configured adapter being found and a fix at driving
 * speed start no service at all.
 */
package syrazo.taximetter.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.prefs.Settings2;

@RunWith(RobolectricTestRunner.class)
public class BTPollServiceQuarotecTest {

    @Test
    public void autoStartIsRefusedWithoutALicence() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings2 settings = new Settings2(app, "SyrazoQuarotec");
        settings.setOdb(true);
        settings.setBooleanAsString("autoconnect", true);
        // The found device below uses this same name and address, so it matches the configured
        // adapter.
        settings.setBtDevice("OBDII", "00:1D:A5:68:98:8B");

        // Bluetooth is switched on: the manifest's receiver starts the poll service.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        // Runs the queued broadcast so the receiver's startService call is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent poll = shadowOf(app).getNextStartedService();
        assertEquals(BTPollServiceQuarotec.class.getName(), poll.getComponent().getClassName());
        // The service is built from the recorded intent, so onStartCommand sees whatever extras
        // the receiver put in.
        ServiceController<BTPollServiceQuarotec> service = Robolectric.buildService(BTPollServiceQuarotec.class, poll)
                .create().startCommand(0, 1);

        // No licence was granted (the licence server refuses): the service stops itself without
        // searching for the adapter.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Not discovering shows the service never began searching for the adapter.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // Destroying the service first means only receivers outside the poll service can react to
        // the events that follow.
        service.destroy();

        // The car's adapter shows up and the car drives off at 72 km/h: no trip starts.
        BluetoothDevice obd = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1D:A5:68:98:8B");
        shadowOf(obd).setName("OBDII");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, obd));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(60.17);
        fix.setLongitude(24.94);
        // 20 m/s is 72 km/h.
        fix.setSpeed(20f);
        fix.setTime(System.currentTimeMillis());
        // Both clocks are set to now so the fix reads as current rather than stale.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // The poll service's intent was already taken off the queue above, so any entry here would
        // be a newly started service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
