package testing;

import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

/** Test helper: a GPS fix as the device reports it, to feed through LocationManager's shadow. */
public final class Gps {

    private Gps() {
    }

    public static Location fix(double lat, double lon, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speed);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }
}
