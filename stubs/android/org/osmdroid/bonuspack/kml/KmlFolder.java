// Stand-in for osmbonuspack's KmlFolder (osmbonuspack is not served): a KML <Document> or
// <Folder> and the features in it.
package org.osmdroid.bonuspack.kml;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class KmlFolder extends KmlFeature {

    public ArrayList<KmlFeature> mItems = new ArrayList<>();

    /**
     * The root is a GeoJSON FeatureCollection. GeoJSON has no folders, so a nested folder answers
     * only its "features", which its parent takes into its own list.
     */
    @Override
    public JsonObject asGeoJSON(boolean isRoot) {
        JsonArray features = new JsonArray();
        for (KmlFeature item : mItems) {
            JsonObject itemJson = item.asGeoJSON(false);
            if (itemJson == null) {
                continue;
            }
            if (item instanceof KmlFolder) {
                features.addAll(itemJson.getAsJsonArray("features"));
            } else {
                features.add(itemJson);
            }
        }
        JsonObject json = new JsonObject();
        if (isRoot) {
            json.addProperty("type", "FeatureCollection");
        }
        json.add("features", features);
        return json;
    }
}
