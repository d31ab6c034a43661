// Stand-in for osmbonuspack's RadiusMarkerClusterer (osmbonuspack is not served): a map layer of
// markers that draws the markers lying within a pixel radius of each other as one numbered circle.
package org.osmdroid.bonuspack.clustering;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;

public class RadiusMarkerClusterer extends Overlay {

    /** Markers closer than this on screen (in pixels) are drawn as one cluster. */
    private static final int RADIUS_PX = 100;

    private final ArrayList<Marker> mItems = new ArrayList<>();
    private final ArrayList<ArrayList<Marker>> mClusters = new ArrayList<>();
    // the zoom level the clusters were built for; NaN forces a rebuild
    private double mClusteredZoom = Double.NaN;
    private String mName;
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RadiusMarkerClusterer(Context context) {
        super();
        mCirclePaint.setColor(Color.rgb(31, 108, 150));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(15 * context.getResources().getDisplayMetrics().density);
    }

    public void add(Marker marker) {
        mItems.add(marker);
        mClusteredZoom = Double.NaN;
    }

    public ArrayList<Marker> getItems() {
        return mItems;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /**
     * Groups the markers for the projection's zoom level: each marker joins the first cluster whose
     * first marker lies within RADIUS_PX of it, or starts a new cluster.
     */
    private void cluster(Projection projection) {
        mClusters.clear();
        ArrayList<Point> anchors = new ArrayList<>();
        for (Marker marker : mItems) {
            Point point = projection.toPixels(marker.getPosition(), null);
            ArrayList<Marker> target = null;
            for (int i = 0; i < anchors.size(); i++) {
                Point anchor = anchors.get(i);
                double dx = anchor.x - point.x;
                double dy = anchor.y - point.y;
                if (dx * dx + dy * dy <= RADIUS_PX * RADIUS_PX) {
                    target = mClusters.get(i);
                    break;
                }
            }
            if (target == null) {
                target = new ArrayList<>();
                mClusters.add(target);
                anchors.add(point);
            }
            target.add(marker);
        }
        mClusteredZoom = projection.getZoomLevel();
    }

    @Override
    public void draw(Canvas canvas, Projection projection) {
        if (!isEnabled()) {
            return;
        }
        if (projection.getZoomLevel() != mClusteredZoom) {
            cluster(projection);
        }
        float radius = mTextPaint.getTextSize() * 1.2f;
        for (ArrayList<Marker> cluster : mClusters) {
            if (cluster.size() == 1) {
                cluster.get(0).draw(canvas, projection);
            } else {
                Point point = projection.toPixels(cluster.get(0).getPosition(), null);
                canvas.drawCircle(point.x, point.y, radius, mCirclePaint);
                Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
                float baseline = point.y - (metrics.ascent + metrics.descent) / 2;
                canvas.drawText(String.valueOf(cluster.size()), point.x, baseline, mTextPaint);
            }
        }
    }

    /** A tap on a lone marker goes to that marker; a tap on a cluster zooms in on it. */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        if (!isEnabled()) {
            return false;
        }
        Projection projection = mapView.getProjection();
        float radius = mTextPaint.getTextSize() * 1.2f;
        for (ArrayList<Marker> cluster : mClusters) {
            if (cluster.size() == 1) {
                if (cluster.get(0).onSingleTapConfirmed(event, mapView)) {
                    return true;
                }
            } else {
                Point point = projection.toPixels(cluster.get(0).getPosition(), null);
                double dx = point.x - event.getX();
                double dy = point.y - event.getY();
                if (dx * dx + dy * dy <= radius * radius) {
                    GeoPoint center = cluster.get(0).getPosition();
                    mapView.getController().setCenter(center);
                    mapView.getController().zoomIn();
                    return true;
                }
            }
        }
        return false;
    }
}
