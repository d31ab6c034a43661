/*
 * Callback that receives a loaded KmlDocument together with a RadiusMarkerClusterer.
 */
package app.prefs;

import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.kml.KmlDocument;

public interface KmlLoadedListener {
    public void onKmlLoaded(RadiusMarkerClusterer clusterer, KmlDocument document);
}
