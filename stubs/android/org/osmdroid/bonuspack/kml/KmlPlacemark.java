// Stand-in for osmbonuspack's KmlPlacemark (osmbonuspack is not served): a KML <Placemark>.
package org.osmdroid.bonuspack.kml;

import com.google.gson.JsonObject;

public class KmlPlacemark extends KmlFeature {

    /** The placemark's geometry; null when it has none that the parser reads (only <Point>). */
    public KmlGeometry mGeometry;

    /** A GeoJSON Feature, or null for a placemark without geometry. */
    @Override
    public JsonObject asGeoJSON(boolean isRoot) {
        if (mGeometry == null) {
            return null;
        }
        JsonObject json = new JsonObject();
        json.addProperty("type", "Feature");
        if (mId != null) {
            json.addProperty("id", mId);
        }
        json.add("geometry", mGeometry.asGeoJSON());
        JsonObject properties = new JsonObject();
        if (mName != null) {
            properties.addProperty("name", mName);
        }
        if (mDescription != null) {
            properties.addProperty("description", mDescription);
        }
        json.add("properties", properties);
        return json;
    }
}
