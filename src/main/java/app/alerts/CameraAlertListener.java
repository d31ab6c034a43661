/*
 * Tracks location fixes and raises proximity alerts for two point sets, speed cameras and animal
 * markers, which are parsed from KML documents delivered to the two KML callbacks. On each fix,
 * onLocationChanged may broadcast the car position and speed through LocalBroadcastManager, and it
 * always saves the position to settings. When the alarm preference is on, it keeps subsets of
 * points within 50 km of the car, rebuilds them after about 25 km of travel, and alerts for any
 * subset point within 200 m. The fix handler, the rebuild methods and accumulateDistance share
 * distanceTravelled, lastLocation and needsCameraRefresh. Camera subsets are built only after both
 * lists have been parsed.
 */
package app.alerts;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.util.StringPairHelper;

import app.prefs.KmlLoadedListener;
import app.prefs.KmlReadyListener;
import app.prefs.Settings2;

import app.mapping.AnimalFetchTask;
import app.mapping.CameraLoadTask;

import app.model.LatLonPoint;

import java.util.ArrayList;

import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.kml.KmlDocument;
import org.osmdroid.bonuspack.kml.KmlFeature;
import org.osmdroid.bonuspack.kml.KmlFolder;

/**
 * Receives fixes as a LocationListener and parsed KML as both KML listener types; the three empty
 * provider callbacks leave fix changes as the only location input that matters.
 */
public class CameraAlertListener implements LocationListener, KmlReadyListener, KmlLoadedListener {
    private LocationManager locationManager;
    /**
     * Only the carlocation broadcast reads this flag; saving the position, the speed update and
     * all alert logic still run while it is true.
     */
    private boolean paused = false;
    /**
     * Kilometres travelled since the last subset rebuild; accumulateDistance adds to it and both
     * rebuild methods reset it to 0.
     */
    private double distanceTravelled = 0;
    /**
     * Starts true so that the first fix after both lists are parsed builds the subsets.
     */
    private boolean needsCameraRefresh = true;
    /**
     * Set only when a parsed document produced a GeoJSON root; together with animalsLoaded it
     * gates rebuildCamerasNear.
     */
    private boolean camerasLoaded = false;
    private boolean animalsLoaded = false;
    private boolean osmLoaded = false;
    private Context context;
    /**
     * Previous fix; accumulateDistance measures each new fix against it, so the very first fix
     * adds 0.
     */
    private Location lastLocation;
    /**
     * Metres, matching Location.distanceTo; a point 30 km away gives 30000, which is inside this
     * radius.
     */
    private final int searchRadius = 50000;
    private ArrayList<LatLonPoint> cameras;
    private ArrayList<LatLonPoint> animals;
    /**
     * Subsets within searchRadius of the fix at the last rebuild; notifyPointsNear scans only
     * these, never the full lists.
     */
    private ArrayList<LatLonPoint> camerasInRange;
    private ArrayList<LatLonPoint> animalsInRange;
    /**
     * Metres; a subset point at 180 m triggers an alert and one at 250 m does not.
     */
    private final int alertDistance = 200;
    /**
     * Compared with the clock in onLocationChanged; at its initial 0 the difference is the full
     * current epoch time, so the 10 second gate passes.
     */
    public long lastAlertTime;
    /**
     * Kilometres, unlike the two metre limits above, because distanceTravelled is summed in
     * kilometres.
     */
    private final int distanceThreshold = 25;
    private final String proximityAlertAction = "com.syrazo.taximetter.quarotec.PROXIMITY_ALERT";

    /**
     * Broadcasts the last saved position before any fix arrives, then starts the camera load task
     * with this object as its listener.
     */
    public CameraAlertListener(Context context, LocationManager locationManager) {
        this.context = context;
        sendLastLocation();
        startCameraLoad();
        this.locationManager = locationManager;

    }

    /**
     * Converts the metre distance from the previous fix to kilometres and adds it, so a move of
     * 350 m adds 0.35. lastLocation advances even on the first fix, when nothing is added.
     */
    private void accumulateDistance(Location location) {
        if (location == null) { //MAKE SURE WE HAVE LOCATION
            return;
        }
        double newDist = 0;
        if (lastLocation != null) {
            StringPairHelper.handleFirst("POIS", "Calc dist");
            newDist = (location.distanceTo(lastLocation) / 1000F);
            StringPairHelper.handleFirst("POIS", "CalcDist:" + newDist);
        }
        this.lastLocation = location;
        distanceTravelled += newDist;
        StringPairHelper.handleFirst("POIS", "DistanceNOW:" + distanceTravelled);
    }

    /**
     * Measures the car's distance to each subset point and sends one broadcast per point within
     * alertDistance, carrying that distance in metres under cameranear. Two points inside 200 m
     * yield two broadcasts in one call. Camera and animal subsets both use this key, so the intent
     * alone does not tell which set a point came from.
     */
    private void notifyPointsNear(Location carLoc, ArrayList<LatLonPoint> pointsInRange) {
        StringPairHelper.handleFirst("INAREA", "CHECK DISTANCE POINTS");
        if(pointsInRange != null) {
            for (int i = 0; i < pointsInRange.size(); i++) {
                LatLonPoint camera = pointsInRange.get(i);
                Location posti = new Location("point A");
                posti.setLatitude(carLoc.getLatitude());
                posti.setLongitude(carLoc.getLongitude());
                Location loser = new Location("point B");
                loser.setLatitude(camera.getLatitude());
                loser.setLongitude(camera.getLongitude());
                float cameraDistance = posti.distanceTo(loser);
                if (cameraDistance <= alertDistance) {
                    //SEND ACTIVATION BROADCAST
                    Intent SpeedCameraSignal = new Intent();
                    SpeedCameraSignal.setAction("com.syrazo.taximetter.quarotec.front");//hard coded action
                    SpeedCameraSignal.putExtra("cameranear", cameraDistance);
                    LocalBroadcastManager.getInstance(this.context).sendBroadcast(SpeedCameraSignal);
                    StringPairHelper.handleFirst("INAREA", "DISTANCE TO NEAR POSTI:" + cameraDistance);
                }
            }
        }
        // The count log sits in a try because pointsInRange may be null here, which the guarded
        // loop above allows.
        try {
            StringPairHelper.handleFirst("INAREA", "CHECK DISTANCE POINTS DONE FOR" + pointsInRange.size());
        } catch(Exception e) {

        }


    }

    /**
     * Rebuilds animalsInRange with new copies of each animal within searchRadius of location; a
     * null animals list leaves an empty subset. It also resets the travel counter and clears
     * needsCameraRefresh, which onLocationChanged relies on when it decides whether to rebuild.
     */
    private void rebuildAnimalsNear(Location location) {
        StringPairHelper.handleFirst("LISTLOAD", "ROLL ANIMALS!");
        if(location == null) {
            return;
        }
        if(animalsInRange != null) {
            animalsInRange.clear();
            animalsInRange = null;
        }
        animalsInRange = new ArrayList<>();
        if(animals != null) {
            for (LatLonPoint camer : animals) {
                Location posti = new Location("point A");
                posti.setLatitude(location.getLatitude());
                posti.setLongitude(location.getLongitude());
                Location loser = new Location("point B");
                loser.setLatitude(camer.getLatitude());
                loser.setLongitude(camer.getLongitude());
                float camdist = posti.distanceTo(loser);
                if (camdist <= searchRadius) {
                    try {
                        StringPairHelper.handleFirst("LISTLOAD", "ANIMAL NEAR DISTANCE:" + camdist / 1000F + " KM");
                    } catch (Exception e) {
                        Log.e("LISTLOAD", e.toString());
                    }
                    //JUST ADD THIS TO VISIBLE ANIMAL LIST
                    animalsInRange.add(new LatLonPoint(camer.getLatitude(), camer.getLongitude()));


                }
            }
        }
        StringPairHelper.handleFirst("POIS", "CAMERA COUNT " + animalsInRange.size());
        distanceTravelled = 0; // RESET DISTANCE COUNTER
        this.needsCameraRefresh = false;
    }

    /**
     * Uses the same filter for cameras, but camerasInRange is broadcast after every added point,
     * so a rebuild that finds five cameras sends five intents and one that finds none sends
     * nothing.
     */
    private void rebuildCamerasNear(Location location) {
        if(location == null) {
            return;
        }
        if(camerasInRange != null) {
            camerasInRange.clear();
            camerasInRange = null;
        }
        camerasInRange = new ArrayList<>();
        if(cameras != null) {
            for (LatLonPoint camer : cameras) {
                Location posti = new Location("point A");
                posti.setLatitude(location.getLatitude());
                posti.setLongitude(location.getLongitude());
                Location loser = new Location("point B");
                loser.setLatitude(camer.getLatitude());
                loser.setLongitude(camer.getLongitude());
                float camdist = posti.distanceTo(loser);
                if (camdist <= searchRadius) {
                    try {
                        StringPairHelper.handleFirst("LISTLOAD", "CAMERA NEAR DISTANCE:" + camdist / 1000F + " KM");
                    } catch (Exception e) {
                        Log.e("LISTLOAD", e.toString());
                    }
                    //JUST ADD THIS TO VISIBLE CAMERA LIST
                    camerasInRange.add(new LatLonPoint(camer.getLatitude(), camer.getLongitude()));
                    //SEND TO MAIN
                    sendCamerasToMain(camerasInRange);

                }
            }
        }
        StringPairHelper.handleFirst("POIS", "CAMERA COUNT " + camerasInRange.size());
        distanceTravelled = 0; // RESET DISTANCE COUNTER
        this.needsCameraRefresh = false;
    }

    /**
     * Called only from the constructor; afterwards the camera list changes only when
     * onKmlDocumentReady runs.
     */
    private void startCameraLoad() {
        StringPairHelper.handleFirst("CAMERA", "CAMERAS ARE ENABLE!");
        //LOAD ALL CAMERAS NOW ONLY ONCE
        new CameraLoadTask(null, context, true, false, this, false, true).execute("");
    }

    /**
     * Sends the list under speedcameras on the same front action that the other broadcasts use.
     */
    private void sendCamerasToMain(ArrayList<LatLonPoint> mylist) {
        StringPairHelper.handleFirst("VISUALIZE", "SEND LAST CAMERALIS TO MAIN");
        Intent mapReset = new Intent();
        mapReset.setAction("com.syrazo.taximetter.quarotec.front");//hard coded action
        mapReset.putExtra("speedcameras", mylist);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(mapReset);
    }

    /**
     * Replaces cameras with the points of the document's root folder after converting it to
     * GeoJSON. If that conversion yields null, cameras stays null and camerasLoaded keeps its
     * previous value.
     */
    @Override
    public void onKmlDocumentReady(RadiusMarkerClusterer radiusMarkerClusterer, KmlDocument kmlDocument) {
        if(kmlDocument == null) {
            return;
        }
        StringPairHelper.handleFirst("LISTLOAD", " FROM OSM CAMERA taskCompletionResult");
        osmLoaded = true;
        KmlFolder kmlRoot = kmlDocument.mKmlRoot;
        ArrayList<KmlFeature> items = kmlRoot.mItems;
        JsonObject mRoot = kmlRoot.asGeoJSON(true);
        if (cameras != null) {
            cameras.clear();
            cameras = null;
        }
        if (mRoot != null) {
            JsonArray allElements = mRoot.getAsJsonArray("features");
            cameras = new ArrayList<>();
            for (int i = 0; i < allElements.size(); i++) {
                JsonElement upElem = allElements.get(i);
                JsonObject mog = upElem.getAsJsonObject();
                JsonObject mGeo = mog.getAsJsonObject("geometry");
                JsonArray coord = mGeo.getAsJsonArray("coordinates");
                Double lng;
                Double lat;
                lng = lat = 0.0;
                try {
                    // Index 0 is read as longitude and index 1 as latitude, the GeoJSON order. If
                    // only the latitude parse fails, lng keeps its parsed value and lat stays 0.0.
                    lng = Double.valueOf(coord.get(0).toString());
                    lat = Double.valueOf(coord.get(1).toString());
                } catch(Exception e) {

                }
                // Points with both coordinates at exactly 0.0 are skipped. A parse failure
                // leaves both at 0.0, so that feature is skipped as well.
                if(lat != 0 || lng != 0) {
                    cameras.add(new LatLonPoint(lat, lng));
                }
            }
            camerasLoaded = true;
            if(cameras != null) {
                StringPairHelper.handleFirst("LISTLOAD", "CAMERA LIST LOAD COMPLETE OSMListener " + cameras.size());
            }
        }
    }

    /**
     * Works like onKmlDocumentReady but fills the animal list and sets animalsLoaded; a null
     * document returns before any state changes.
     */
    @Override
    public void onKmlLoaded(RadiusMarkerClusterer radiusMarkerClusterer, KmlDocument kmlDocument) {
        StringPairHelper.handleFirst("LISTLOAD", "OSM animalTaskCompletionResult");
        if(kmlDocument == null) {
            return;
        }
        osmLoaded = true;
        KmlFolder kmlRoot = kmlDocument.mKmlRoot;
        ArrayList<KmlFeature> items = kmlRoot.mItems;
        JsonObject mRoot = kmlRoot.asGeoJSON(true);
        if (animals != null) {
            animals.clear();
            animals = null;
        }
        if (mRoot != null) {
            JsonArray allElements = mRoot.getAsJsonArray("features");
            animals = new ArrayList<>();
            for (int i = 0; i < allElements.size(); i++) {
                JsonElement upElem = allElements.get(i);
                JsonObject mog = upElem.getAsJsonObject();
                JsonObject mGeo = mog.getAsJsonObject("geometry");
                JsonArray coord = mGeo.getAsJsonArray("coordinates");
                Double lng;
                Double lat;
                lng = lat = 0.0;
                try {
                    lng = Double.valueOf(coord.get(0).toString());
                    lat = Double.valueOf(coord.get(1).toString());
                } catch(Exception e) {

                }
                // A feature whose longitude parse failed has both values at 0.0 and is left out.
                // One that failed only on latitude keeps a nonzero longitude and is still added.
                if(lat != 0 || lng != 0) {
                    animals.add(new LatLonPoint(lat, lng));
                }
            }
            animalsLoaded = true;
            if(animals != null) {
                StringPairHelper.handleFirst("LISTLOAD", "ANIMAL LIST LOAD COMPLETE OSMListener " + animals.size());
            }
        }
    }

    /**
     * Read only by the carlocation branch of onLocationChanged.
     */
    public void setPaused(boolean state) {
        this.paused = state;
    }

    /**
     * Any exception while building or sending the intent is swallowed, so a failed telemetry
     * update never interrupts the fix handler.
     */
    private void sendStringToMain(String tag, String info) {
        try {
            Intent holyGuacMole = new Intent();
            holyGuacMole.setAction("com.syrazo.taximetter.quarotec.front");//hard coded action
            holyGuacMole.putExtra(tag, info);
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(holyGuacMole);
        } catch (Exception e) {
        }
    }

    /**
     * On each fix this may broadcast the car position, then saves the position and may send the
     * speed. If spcalarm is set, it then rebuilds subsets, runs the gated proximity check and
     * retries the animal fetch. Distance accounting comes last. Because it follows the threshold
     * check, after a rebuild the counter restarts at this fix's segment, e.g. 0.3 km rather than
     * 0.
     */
    @Override
    public void onLocationChanged(Location location) {
        if(location == null) {
            return; //NO LOC NOTHING TO DO
        }
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        //CHECK IF NAV SERVICE IS PAUSED
        Settings2 settings = new Settings2(this.context, "SyrazoQuarotec");
        Log.d("NEWLOC", "New LOC:" + this.paused + ":" + settings.isRunning());
        if (!paused) {
            //SEND LOCATION TO MAIN
            Log.d("FRONT", "OSMListener " + lat + "." + lng);

            // When isRunning is true, neither the carlocation broadcast nor the speed broadcast
            // below is sent.
            if(!settings.isRunning()) {
                Intent loser = new Intent();
                loser.setAction("com.syrazo.taximetter.quarotec.front");//hard coded action
                loser.putExtra("carlocation", location);
                LocalBroadcastManager.getInstance(this.context).sendBroadcast(loser);
            }
        }
        // Saved on every fix, paused or not; sendLastLocation reads these keys the next time a
        // listener is constructed.
        settings.setDoublePref("lastlat", location.getLatitude());
        settings.setDoublePref("lastlong", location.getLongitude());
        //UPDATE TELEMETRY DATA
        if (!settings.isRunning()) {
            sendStringToMain("speed", Float.toString(location.getSpeed()));
        }

        //HANDLE SPEED CAMERA STUFF
        boolean camerasEnabled = settings.getBooleanFromStore("spcalarm");
        if (camerasEnabled) {
            Log.d("ALARM", "ALARM ON! " + camerasLoaded + " distance:" + distanceTravelled);

            //ROLL A NEW SET OF POINTS IF CAMERA COUNTER IS TRIGGERED
            if(distanceTravelled >= distanceThreshold) {
                // Every distanceThreshold kilometres the animal subset is recentred on the current
                // fix. This also resets distanceTravelled to 0, and needsCameraRefresh is set again
                // so the camera subset is recentred once both lists are loaded.
                rebuildAnimalsNear(location);
                needsCameraRefresh = true;
            }
            //LOAD A SET OF VISIBLE CAMERAS
            if (needsCameraRefresh) {
                // Both lists must be parsed first. needsCameraRefresh starts true, both rebuild
                // methods clear it, and the threshold check above sets it again, so the camera
                // subset is rebuilt every distanceThreshold kilometres.
                if (camerasLoaded && animalsLoaded) {
                    rebuildCamerasNear(location);
                    rebuildAnimalsNear(location);
                }
            }
            //PROCESS MAIN CHECK TASK ONLY ONCE PER 10 SECOND
            long delta = System.currentTimeMillis() - lastAlertTime;//calculate current millis from last alert triggered
            Log.d("DIST", "Delta:" + delta);
            // Both subsets are checked in the same pass, and either may still be null before the
            // first rebuild, which the null checks below cover.
            if (delta >= 10 * 1000) {
                 if(camerasInRange != null) {
                     Log.d("INAREA","CAMERA COUNT " + camerasInRange.size());
                     notifyPointsNear(location, camerasInRange);
                 }
                 if(animalsInRange != null) {
                     Log.d("INAREA","ANIMAL COUNT " + animalsInRange.size());
                     notifyPointsNear(location, animalsInRange);
                 }
            }
            //REFRESH ANIMAL REQUEST
            //REQUEST PROCESSING IF ANIMAL MARKER LIST IS NOT LOADED
            try {
                // While the animal list is null or empty, a new fetch task is started on every fix
                // with the alarm on, each time passing this object as its listener.
                if (animals != null && animals.size() > 0) {
                    //ANIMALS ARE SAFE!
                } else {
                    new AnimalFetchTask(null, context, true, false, this, false, true).execute("");
                }
            } catch (Exception e) {
                //NO MARKERS TO PROCESS
            }
        }
        // Runs whether or not the alarm is enabled, so the counter keeps growing while alerts are
        // off and the first enabled fix past 25 km rebuilds at once.
        accumulateDistance(location);
        lastLocation = location;
    }

    /**
     * The provider callbacks ignore their input; only new fixes drive this class.
     */
    @Override
    public void onProviderDisabled(String arg0) {

    }

    @Override
    public void onProviderEnabled(String arg0) {

    }

    @Override
    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

    }



    /**
     * Builds a Location from the saved lastlat and lastlong values and broadcasts it as
     * carlocation; the provider name only labels the object.
     */
    private void sendLastLocation() {
        Location vaklokast = new Location("dummyprovider");
        Settings2 store = new Settings2(this.context, "SyrazoQuarotec");
        vaklokast.setLatitude(store.getDoublePref("lastlat"));
        vaklokast.setLongitude(store.getDoublePref("lastlong"));
        Intent SpeedCameraSignal = new Intent();
        SpeedCameraSignal.setAction("com.syrazo.taximetter.quarotec.front");//hard coded action
        SpeedCameraSignal.putExtra("carlocation", vaklokast);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(SpeedCameraSignal);
    }

}
