/*
 * Fetches a driving route from an OSRM server and draws it on an osmdroid map. doInBackground
 * builds the query from the two points, reads the JSON answer and turns the first route's GeoJSON
 * geometry into GeoPoints. Any failure ends in null, which onPostExecute treats as nothing to
 * draw. onPostExecute runs on the UI thread, adds the line as an overlay and zooms the map to its
 * bounds.
 */
package app.mapping;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import app.prefs.Settings2;

/**
 * Asks an OSRM routing server for the driving route between two points and draws it on the map
 * as a line, then fits the map to it. A failed request or an answer without a route leaves the
 * map as it was.
 */
public class RoadTask extends AsyncTask<Void, Void, ArrayList<GeoPoint>> {

    /**
     * Public, so it can be changed before execute. The route query is appended to it.
     */
    public String baseUrl = "https://router.project-osrm.org/route/v1/driving/";

    /**
     * Set once in the constructor; mapView and start/end are read only after execute.
     */
    private final MapView mapView;
    private final Context context;
    private final GeoPoint start;
    private final GeoPoint end;

    public RoadTask(MapView mapView, Context context, GeoPoint start, GeoPoint end) {
        this.mapView = mapView;
        this.context = context;
        this.start = start;
        this.end = end;
    }

    @Override
    protected ArrayList<GeoPoint> doInBackground(Void... params) {
        // OSRM takes longitude first: lon,lat;lon,lat.
        String url = baseUrl + String.format(Locale.US, "%f,%f;%f,%f", start.getLongitude(), start.getLatitude(),
                end.getLongitude(), end.getLatitude()) + "?overview=full&geometries=geojson";
        // Declared outside the try so the finally block can disconnect after a failed request or
        // an early return.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The User-Agent comes from the stored "useragent" setting, with the given default
            // when it is unset.
            String userAgent = new Settings2(context, "SyrazoQuarotec").getStringOr("useragent", "com.syrazo.trippi.quarotec");
            connection.setRequestProperty("User-Agent", userAgent);
            // Any non-200 status yields null, so nothing is drawn.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("ROAD", "Route request failed: " + connection.getResponseCode());
                return null;
            }
            JSONObject answer = new JSONObject(readAll(connection.getInputStream()));
            JSONArray routes = answer.optJSONArray("routes");
            // The answer needs code "Ok" and at least one route; only routes[0] is used.
            if (!"Ok".equals(answer.optString("code")) || routes == null || routes.length() == 0) {
                Log.e("ROAD", "No route: " + answer.optString("code"));
                return null;
            }
            JSONArray coordinates = routes.getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates");
            ArrayList<GeoPoint> points = new ArrayList<>();
            for (int i = 0; i < coordinates.length(); i++) {
                JSONArray position = coordinates.getJSONArray(i);
                // GeoJSON pairs are [longitude, latitude], so [24.94, 60.17] becomes
                // GeoPoint(60.17, 24.94).
                points.add(new GeoPoint(position.getDouble(1), position.getDouble(0)));
            }
            return points;
        } catch (Exception e) {
            Log.e("ROAD", e.toString());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ArrayList<GeoPoint> points) {
        // A route needs at least 2 points to form a line and a bounding box.
        if (points == null || points.size() < 2 || mapView == null) {
            return;
        }
        Polyline roadLine = new Polyline(mapView);
        roadLine.setPoints(points);
        roadLine.setColor(Color.BLUE);
        roadLine.setWidth(8f);
        // Lines from earlier tasks are not removed, so each run adds another overlay.
        mapView.getOverlays().add(roadLine);
        try {
            // Animated zoom with a 60-pixel border around the route.
            mapView.zoomToBoundingBox(BoundingBox.fromGeoPoints(points), true, 60);
        } catch (Exception e) {
            // The map may not be laid out yet; the line is drawn all the same.
            Log.e("ROAD", e.toString());
        }
        mapView.invalidate();
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // read gives -1 at the end of the stream, which stops the loop.
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        in.close();
        // Decoding once at the end keeps multi-byte UTF-8 characters whole when they are split
        // across two buffer reads.
        return out.toString("UTF-8");
    }
}
