package app.mapping;

import android.graphics.Color;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Polyline;

import java.util.ArrayList;
import java.util.List;

import app.prefs.Settings2;

import syrazo.taximetter.QuarotecMainActivity;

/**
 * Draws routes on the main map: the line of the ride in progress, and a stored drive as segments
 * coloured by speed.
 */
public class RouteRenderer {

    // Line width in density-independent pixels.
    private static final float LINE_WIDTH_DP = 4.0f;

    /**
     * Removes the speed segments in routeLines and the markers of folder from the map. routeLines
     * is emptied, so it can take the next route.
     */
    public static void clearRoutes(MapView mapView, FolderOverlay folder, List<Polyline> routeLines) {
        if (mapView == null) {
            return;
        }
        if (routeLines != null) {
            for (Polyline line : routeLines) {
                mapView.getOverlays().remove(line);
            }
            routeLines.clear();
        }
        if (folder != null) {
            folder.getItems().clear();
            mapView.getOverlays().remove(folder);
        }
        mapView.invalidate();
    }

    /**
     * Starts the line of a new ride: the previous line comes off the map and, when show is set, an
     * empty line is put on it as the activity's routePolyline, to which the meter service's route
     * updates are drawn.
     */
    public static void initRoute(boolean show, MapView mapView, Polyline previous, QuarotecMainActivity activity) {
        if (mapView == null) {
            return;
        }
        if (previous != null) {
            mapView.getOverlays().remove(previous);
        }
        if (activity.routePolyline != null) {
            mapView.getOverlays().remove(activity.routePolyline);
            activity.routePolyline = null;
        }
        if (show) {
            Polyline line = new Polyline(mapView);
            line.getOutlinePaint().setColor(Color.BLUE);
            line.getOutlinePaint().setStrokeWidth(lineWidth(activity));
            activity.routePolyline = line;
            mapView.getOverlays().add(line);
        }
        mapView.invalidate();
    }

    /**
     * Adds one stretch of a stored drive, driven at speed (metres per second), to the map and to
     * routeLines. Up to 50 km/h (or mph) it is green, up to 90 yellow and above that red.
     */
    public static void addSpeedSegment(ArrayList<GeoPoint> points, Double speed, QuarotecMainActivity activity,
                                       List<Polyline> routeLines, Settings2 settings, MapView mapView) {
        if (mapView == null || points == null || points.isEmpty()) {
            return;
        }
        double perHour = speed == null ? 0.0 : speed * 3.6;
        if (!settings.isMetric()) {
            perHour = perHour * 0.621371192;
        }
        int color;
        if (perHour <= 50.0) {
            color = Color.GREEN;
        } else if (perHour <= 90.0) {
            color = Color.YELLOW;
        } else {
            color = Color.RED;
        }
        Polyline segment = new Polyline(mapView);
        segment.setPoints(points);
        segment.getOutlinePaint().setColor(color);
        segment.getOutlinePaint().setStrokeWidth(lineWidth(activity));
        mapView.getOverlays().add(segment);
        routeLines.add(segment);
        mapView.invalidate();
    }

    private static float lineWidth(QuarotecMainActivity activity) {
        return LINE_WIDTH_DP * activity.getResources().getDisplayMetrics().density;
    }
}
