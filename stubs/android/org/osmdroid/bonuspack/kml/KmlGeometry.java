// Stand-in for osmbonuspack's KmlGeometry (osmbonuspack is not served): the coordinates of a
// placemark's geometry.
package org.osmdroid.bonuspack.kml;

import com.google.gson.JsonObject;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public abstract class KmlGeometry {

    public ArrayList<GeoPoint> mCoordinates = new ArrayList<>();

    /** The geometry as a GeoJSON geometry object ("type" and "coordinates"). */
    public abstract JsonObject asGeoJSON();
}
