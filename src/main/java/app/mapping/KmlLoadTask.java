package app.mapping;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.kml.KmlDocument;
import org.osmdroid.bonuspack.kml.KmlFeature;
import org.osmdroid.bonuspack.kml.KmlFolder;
import org.osmdroid.bonuspack.kml.KmlPlacemark;
import org.osmdroid.bonuspack.kml.KmlPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import app.prefs.Settings2;
import app.util.StringPairHelper;

/**
 * Loads a point layer (speed cameras, animals) from a KML file. The file is downloaded from the
 * POI server and kept in the app's files folder, so later loads can read the stored copy. The
 * parsed points become markers of a RadiusMarkerClusterer named after the layer, which is added
 * to the map when there is one; the subclass hands the clusterer and the document to its listener.
 */
abstract class KmlLoadTask extends AsyncTask<String, Void, KmlDocument> {

    /**
     * The POI server the layers are fetched from; the KML file name is appended to it.
     */
    static final String BASE_URL = "https://api.tripservice.example/api/drivers/";

    protected final MapView mapView;
    protected final Context context;
    private final boolean useStored;
    private final boolean download;
    private final boolean visible;
    private final boolean clear;

    /**
     * @param mapView   the map to put the layer on; null for none
     * @param useStored read the stored file when there is one, downloading only when there is not
     * @param download  download the file anew (a newer version is out) and store it
     * @param visible   whether the layer is shown as soon as it is on the map
     * @param clear     remove earlier layers of the same name from the map first
     */
    KmlLoadTask(MapView mapView, Context context, boolean useStored, boolean download, boolean visible, boolean clear) {
        this.mapView = mapView;
        this.context = context;
        this.useStored = useStored;
        this.download = download;
        this.visible = visible;
        this.clear = clear;
    }

    /** The KML file's name, on the server and in the files folder. */
    abstract String fileName();

    /** The clusterer's name, by which the map's layers are told apart. */
    abstract String layerName();

    /** Whether anyone takes the parsed document; without, the task only stores the file. */
    abstract boolean hasListener();

    /** Hands the loaded layer to the listener. */
    abstract void deliver(RadiusMarkerClusterer clusterer, KmlDocument document);

    @Override
    protected KmlDocument doInBackground(String... params) {
        File stored = new File(context.getFilesDir(), fileName());
        if (download || !useStored || !stored.exists()) {
            try {
                fetch(stored);
            } catch (IOException e) {
                // A failed download keeps the stored copy, if any, for the parse below.
                Log.e("GETKLM", "Download of " + fileName() + " failed: " + e);
            }
        }
        if (!hasListener() && mapView == null) {
            return null;
        }
        if (!stored.exists()) {
            return null;
        }
        KmlDocument document = new KmlDocument();
        if (!document.parseKMLFile(stored)) {
            return null;
        }
        return document;
    }

    @Override
    protected void onPostExecute(KmlDocument document) {
        if (document == null) {
            return;
        }
        RadiusMarkerClusterer clusterer = new RadiusMarkerClusterer(context);
        clusterer.setName(layerName());
        if (mapView != null) {
            addMarkers(document.mKmlRoot.mItems, clusterer);
            List<Overlay> overlays = mapView.getOverlays();
            if (clear) {
                for (int i = overlays.size() - 1; i >= 0; i--) {
                    Overlay overlay = overlays.get(i);
                    if (overlay instanceof RadiusMarkerClusterer
                            && layerName().equals(((RadiusMarkerClusterer) overlay).getName())) {
                        overlays.remove(i);
                    }
                }
            }
            clusterer.setEnabled(visible);
            overlays.add(clusterer);
            mapView.invalidate();
        }
        StringPairHelper.handleFirst("GETKLM", layerName() + " loaded: " + clusterer.getItems().size() + " markers");
        deliver(clusterer, document);
    }

    /** One marker per placemark with a point, folders included. */
    private void addMarkers(List<KmlFeature> features, RadiusMarkerClusterer clusterer) {
        for (KmlFeature feature : features) {
            if (feature instanceof KmlFolder) {
                addMarkers(((KmlFolder) feature).mItems, clusterer);
            } else if (feature instanceof KmlPlacemark && ((KmlPlacemark) feature).mGeometry instanceof KmlPoint) {
                Marker marker = new Marker(mapView);
                marker.setPosition(((KmlPoint) ((KmlPlacemark) feature).mGeometry).getPosition());
                marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                marker.setTitle(feature.mName);
                marker.setSnippet(feature.mDescription);
                clusterer.add(marker);
            }
        }
    }

    /** Downloads the file to a temporary name first, so a broken download leaves the old copy. */
    private void fetch(File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + fileName()).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        String userAgent = new Settings2(context, "SyrazoQuarotec").getStringOr("useragent", "com.syrazo.trippi.quarotec");
        connection.setRequestProperty("User-Agent", userAgent);
        File partial = new File(target.getPath() + ".part");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            if (!partial.renameTo(target)) {
                throw new IOException("Cannot store " + target);
            }
        } finally {
            connection.disconnect();
            partial.delete();
        }
    }
}
