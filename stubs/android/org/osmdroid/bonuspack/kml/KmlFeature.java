// Stand-in for osmbonuspack's KmlFeature (osmbonuspack is not served): the name and description
// that a KML element carries, and its GeoJSON form.
package org.osmdroid.bonuspack.kml;

import com.google.gson.JsonObject;

public abstract class KmlFeature {

    public String mId;
    public String mName;
    public String mDescription;

    /**
     * The feature as a GeoJSON object. isRoot is true for the document's root; a nested
     * feature answers null when it has nothing to show.
     */
    public abstract JsonObject asGeoJSON(boolean isRoot);
}
