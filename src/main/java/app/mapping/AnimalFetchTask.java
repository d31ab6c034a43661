/*
 * Names the animal layer and file for the shared KML loader and passes the loaded clusterer and
 * document on to an optional listener. All downloading, parsing and map handling happens in
 * KmlLoadTask, which calls the overrides below.
 */
package app.mapping;

import android.content.Context;

import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.kml.KmlDocument;
import org.osmdroid.views.MapView;

import app.prefs.KmlLoadedListener;

/**
 * Loads the animal-warning layer ("animals") from animals.kml and tells the KmlLoadedListener, if
 * any, when it is loaded. See KmlLoadTask for the flags.
 */
public class AnimalFetchTask extends KmlLoadTask {

    /**
     * May be null; the task then only stores the file, or only puts the layer on the map when a
     * map is given.
     */
    private final KmlLoadedListener listener;

    public AnimalFetchTask(MapView mapView, Context context, boolean useStored, boolean download,
                           KmlLoadedListener listener, boolean visible, boolean clear) {
        super(mapView, context, useStored, download, visible, clear);
        this.listener = listener;
    }

    @Override
    String fileName() {
        return "animals.kml";
    }

    @Override
    String layerName() {
        return "animals";
    }

    @Override
    boolean hasListener() {
        return listener != null;
    }

    /**
     * Called on the main thread after the layer is built, and only when parsing succeeded.
     */
    @Override
    void deliver(RadiusMarkerClusterer clusterer, KmlDocument document) {
        if (listener != null) {
            listener.onKmlLoaded(clusterer, document);
        }
    }
}
