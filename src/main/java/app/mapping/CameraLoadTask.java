/*
 * Names the speed-camera layer and file for the shared KML loader and passes the ready clusterer
 * and document to an optional listener. KmlLoadTask does the download, parse and map work and
 * calls these overrides.
 */
package app.mapping;

import android.content.Context;

import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.kml.KmlDocument;
import org.osmdroid.views.MapView;

import app.prefs.KmlReadyListener;

/**
 * Loads the speed-camera layer ("speedcameras") from speedcameras.kml and tells the
 * KmlReadyListener, if any, when it is ready. See KmlLoadTask for the flags.
 */
public class CameraLoadTask extends KmlLoadTask {

    /**
     * May be null; with no map as well, the task only downloads and stores the file.
     */
    private final KmlReadyListener listener;

    public CameraLoadTask(MapView mapView, Context context, boolean useStored, boolean download,
                          KmlReadyListener listener, boolean visible, boolean clear) {
        super(mapView, context, useStored, download, visible, clear);
        this.listener = listener;
    }

    @Override
    String fileName() {
        return "speedcameras.kml";
    }

    @Override
    String layerName() {
        return "speedcameras";
    }

    @Override
    boolean hasListener() {
        return listener != null;
    }

    /**
     * Runs on the main thread after the markers are on the map, and is skipped when the document
     * could not be loaded or parsed.
     */
    @Override
    void deliver(RadiusMarkerClusterer clusterer, KmlDocument document) {
        if (listener != null) {
            listener.onKmlDocumentReady(clusterer, document);
        }
    }
}
