// Stand-in for osmbonuspack's KmlPoint (osmbonuspack is not served): a KML <Point>.
package org.osmdroid.bonuspack.kml;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.osmdroid.util.GeoPoint;

public class KmlPoint extends KmlGeometry {

    public KmlPoint(GeoPoint position) {
        mCoordinates.add(position);
    }

    public GeoPoint getPosition() {
        return mCoordinates.get(0);
    }

    @Override
    public JsonObject asGeoJSON() {
        GeoPoint position = getPosition();
        // GeoJSON positions are longitude first, then latitude (and altitude when there is one)
        JsonArray coordinates = new JsonArray();
        coordinates.add(position.getLongitude());
        coordinates.add(position.getLatitude());
        if (position.getAltitude() != 0.0) {
            coordinates.add(position.getAltitude());
        }
        JsonObject json = new JsonObject();
        json.addProperty("type", "Point");
        json.add("coordinates", coordinates);
        return json;
    }
}
