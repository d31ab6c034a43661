/*
 * Tracks a trip from location fixes: onLocation thins fixes into an in-memory polyline using
 * speed-dependent spacing, passes time-spaced fixes to a route recorder, saves the recorder state
 * into the given prefs, and broadcasts the encoded polyline and the fix locally. resumeRoute
 * reloads that saved state from the same keys, so a route can continue after a restart. Stops are
 * kept in a separate stop recorder, filled by addStop and read back as JSON by getStops. The
 * label, stage and pending-stop flag set by callers go into the next route record, and the pending
 * flag is cleared once that record is written.
 */
package route.tracking;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import app.export.RouteRecorder;
import app.export.StopRecorder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.bonuspack.utils.PolylineEncoder;
import org.osmdroid.util.GeoPoint;

import app.prefs.Settings2;
import storage.DebugPrefs;
import app.util.StringPairHelper;
import broadcast.BroadcastHelper;

public class RouteTracker {

    /**
     * Epoch milliseconds of the last route record; it only advances when a record is actually
     * written.
     */
    private long lastRecordTime;
    /**
     * Drawn points for the polyline; created on the first fix and not trimmed anywhere in this
     * class, so it grows for the tracker's lifetime.
     */
    private ArrayList<GeoPoint> points;
    /**
     * Minimum minutes between route records; onLocation recomputes it from speed on every moving
     * fix.
     */
    private double recordInterval = 1.0;
    private Settings2 prefs;
    private Context context;
    public boolean enabled;
    private RouteRecorder routeRecorder;
    private StopRecorder stopRecorder;
    private String label = "";
    public String stage="";
    double maxDistance = 500.0;
    public boolean active = false;
    public boolean pendingStop = false;
    private boolean stopped = false;
    private boolean autoWait = false;
    private boolean waitMode = false;
    private boolean flagged = false;
    private final boolean initialized = true;

    public RouteTracker(Context context, boolean enable, boolean autowait, boolean flagEnabled)
    {
        this.enabled = enable;
        this.context = context;
        this.prefs = new Settings2(this.context, "SyrazoQuarotec");
        this.routeRecorder = new RouteRecorder(this.context);
        this.stopRecorder = new StopRecorder(this.context);

        this.autoWait = autowait;
        this.flagged = flagEnabled;

        // Wait mode is read from the stored preference but forced off when auto-wait was not
        // requested.
        this.waitMode = this.prefs.hasTrueValue("autowaitmode");
        if(!this.autoWait)
            this.waitMode = false;
    }

    /**
     * Sends through BroadcastHelper with the application context rather than the stored context.
     */
    private void sendString(String action, String data)
    {

        new StringBuilder().append("SEND STRING:").append(data);
        BroadcastHelper.sendString(action, data,this.context.getApplicationContext() );

    }

    public void addStop(JSONObject stop)
    {
        this.stopRecorder.add(stop);
    }

    public boolean isActive()
    {
        return this.active;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    public void setStopName(String name)
    {
        // Nothing is renamed here; the stop recorder drops records matched by the given value as
        // an id.
        this.stopRecorder.removeRecordsById(name);
    }

    public void resumeRoute(DebugPrefs routePrefs)
    {
        try {
            // Reads the keys that onLocation writes, plus temp_stopjson. A value that does not
            // parse as a JSON array throws, which skips the remaining steps while leaving
            // recorders already updated as they are.
            JSONArray routej = new JSONArray(routePrefs.getString("temp_route"));
            this.routeRecorder.setRecords(routej);
            JSONArray stagej = new JSONArray(routePrefs.getString("temp_stage"));
            this.routeRecorder.setAddresses(stagej);

            JSONArray stoppj = new JSONArray(routePrefs.getString("temp_stopjson"));
            this.stopRecorder.setRecords(stoppj);

            StringPairHelper.handleFirst("RESUME", routej.toString());

        } catch (Exception err)
        {
            Log.e("TaxiMetter", "Fail resume route json");
        }
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setPending(boolean pending)
    {
        this.pendingStop = pending;
    }

    public String getStops()
    {
        JSONArray json = this.stopRecorder.getRecords();
        return json.toString();
    }

    public void onLocationBearing(Location location)
    {

        StringPairHelper.handleFirst("TaxiMetterGPS", "TRY GET PEARING");

        // Heading is broadcast only when the fix carries a bearing; otherwise nothing is sent.
        if (location.hasBearing()) {
            double bearing = location.getBearing();

            StringPairHelper.handleFirst("TaxiMetterGPS", "IN:"+bearing);
            this.sendString("headig", Double.toString(bearing));
        }
    }

    public void setStage(String stage)
    {
        this.stage = stage;
    }

    public void onLocation(Location location, Boolean stopped, DebugPrefs routePrefs)
    {

        try {
            // CALCULATE THE INTERVAL IF NEEDED
            double speed = location.getSpeed();
            if (speed > 0) {
                StringPairHelper.handleFirst("INTERVAL", "OLD INTERVAL:"+this.recordInterval+" Speed:"+location.getSpeed());
                // Interval in minutes = 20 / (2 × speed in m/s). At 10 m/s it becomes 1.0 and at 1
                // m/s it becomes 10.0, so faster travel records more often. A zero-speed fix keeps
                // the previous interval.
                this.recordInterval = 20.0f/(location.getSpeed() * 2.0f);
                StringPairHelper.handleFirst("INTERVAL", "NEW INTERVAL:"+this.recordInterval);
            }

            if(this.points == null)
            {
                this.points = new ArrayList<GeoPoint>();
            }

            if(!stopped) {


                // Any non-negative speed passes, so stationary fixes are still drawn and
                // persisted; only the record write below needs positive speed.
                if (speed>=0) {

                    GeoPoint startPoint = new GeoPoint(location.getLatitude(), location.getLongitude());

                    double distance = 0;
                    double spp = 0.0;

                    // Converts m/s to km/h. For example, 20 m/s gives 72 km/h, which selects the
                    // 100 m spacing below.
                    spp = (location.getSpeed() * 3.6);

                    // minimum distance between drawn points grows with the speed in km/h
                    distance = 5.0;
                    if(spp > 20 )
                    {
                        distance = 10.0;
                    }
                    if(spp > 60 )
                    {
                        distance = 100.0;
                    }

                    // A fix is drawn only if it is at least the spacing away from the last drawn
                    // point; the first fix is always drawn because the list is empty.
                    if (!this.points.isEmpty() && startPoint.distanceToAsDouble(this.points.get(this.points.size() - 1)) < distance) {

                        // too close to the last drawn point
                    } else {
                        StringPairHelper.handleFirst("DRAW", "PUSH RECORD");
                        this.points.add(startPoint);


                        // ROUTE

                        long stamp = System.currentTimeMillis();
                        long duration = stamp - this.lastRecordTime;
                        // Elapsed milliseconds are divided by 60000, so 120000 ms gives 2.0 minutes for
                        // the comparison with recordInterval; lastRecordTime starts at 0, so the first
                        // drawn fix with positive speed is recorded.
                        double minutes = (double) duration / 60000.0;

                        if (minutes >= this.recordInterval) {

                            // At zero speed the stamp and pending flag stay unchanged, so the next
                            // moving fix can still be recorded.
                            if (speed > 0.0) {
                                this.routeRecorder.addRecord(location, speed, this.label, this.stage, this.pendingStop);
                                this.lastRecordTime = stamp;
                                this.pendingStop = false;
                            }

                        }

                    }

                    StringPairHelper.handleFirst("TaxiRoute", "Array SIZE in GPS:" + this.points.size());
                    try {
                        // Saved on every non-stopped fix, even when no new record was added, so
                        // resumeRoute sees the latest state; failures here are ignored.
                        routePrefs.putString("temp_route", this.routeRecorder.getRecords().toString());
                        routePrefs.putString("temp_stage", this.routeRecorder.getAddresses().toString());
                    } catch (Exception route) {
                    }

                }
            }
            // The last position is saved even while stopped, unlike the route data above.
            routePrefs.putString("temp_end_gps", location.getLatitude()+","+location.getLongitude());

            if(!stopped) {
                Intent gpsstamp = new Intent();
                gpsstamp.setAction("com.syrazo.taximetter.quarotec.front");
                // The polyline is built from all drawn points at precision 5 and sent as a
                // separate broadcast from the car location, both under the same action.
                gpsstamp.putExtra("route", PolylineEncoder.encode(this.points, 5));

                LocalBroadcastManager.getInstance(this.context.getApplicationContext()).sendBroadcast(gpsstamp);

                Intent gpsstampinfo = new Intent();
                gpsstampinfo.setAction("com.syrazo.taximetter.quarotec.front");
                gpsstampinfo.putExtra("carlocation", location);

                LocalBroadcastManager.getInstance(this.context.getApplicationContext()).sendBroadcast(gpsstampinfo);
            }

        } catch (Exception err)
        {
            // Any failure during the update is logged here and does not propagate to the caller.
            Log.e("TaxiMetterGPS", "GPS-SERVICE:"+err.toString());
        }

    }

}
