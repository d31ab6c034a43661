// Stand-in for osmbonuspack's KmlDocument (osmbonuspack is not served): reads a KML file into a
// tree of folders and placemarks. Placemarks keep their name, description and <Point>; styles and
// other geometries are not read.
package org.osmdroid.bonuspack.kml;

import android.util.Log;

import org.osmdroid.util.GeoPoint;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;

public class KmlDocument {

    private static final String TAG = "KmlDocument";

    /** The top folder: the KML's <Document>, or the features directly under <kml>. */
    public KmlFolder mKmlRoot;

    public KmlDocument() {
        mKmlRoot = new KmlFolder();
    }

    /** Parses a KML file into mKmlRoot; false when it can't be read or isn't well-formed XML. */
    public boolean parseKMLFile(File file) {
        try (InputStream stream = new BufferedInputStream(new FileInputStream(file))) {
            return parse(stream);
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + file + ": " + e);
            return false;
        }
    }

    /** Parses KML from a stream into a new mKmlRoot; false when it isn't well-formed XML. */
    private boolean parse(InputStream stream) {
        KmlFolder root = new KmlFolder();
        ArrayDeque<KmlFolder> folders = new ArrayDeque<>();
        folders.push(root);
        boolean rootTaken = false;
        KmlPlacemark placemark = null;
        boolean inPoint = false;
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(stream, null);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = localName(parser.getName());
                    if (tag.equals("Document") || tag.equals("Folder")) {
                        KmlFolder folder;
                        if (tag.equals("Document") && !rootTaken && root.mItems.isEmpty()) {
                            // the first <Document> is the root itself
                            folder = root;
                        } else {
                            folder = new KmlFolder();
                            folders.peek().mItems.add(folder);
                        }
                        rootTaken = true;
                        folder.mId = parser.getAttributeValue(null, "id");
                        folders.push(folder);
                    } else if (tag.equals("Placemark")) {
                        placemark = new KmlPlacemark();
                        placemark.mId = parser.getAttributeValue(null, "id");
                    } else if (tag.equals("Point")) {
                        inPoint = true;
                    } else if (tag.equals("name") || tag.equals("description")) {
                        String text = readText(parser).trim();
                        KmlFeature feature = placemark != null ? placemark : folders.peek();
                        if (tag.equals("name")) {
                            feature.mName = text;
                        } else {
                            feature.mDescription = text;
                        }
                    } else if (tag.equals("coordinates") && inPoint && placemark != null) {
                        GeoPoint position = parseCoordinates(readText(parser));
                        // a MultiGeometry may hold several points: the placemark keeps the first
                        if (position != null && placemark.mGeometry == null) {
                            placemark.mGeometry = new KmlPoint(position);
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    String tag = localName(parser.getName());
                    if (tag.equals("Document") || tag.equals("Folder")) {
                        if (folders.size() > 1) {
                            folders.pop();
                        }
                    } else if (tag.equals("Placemark") && placemark != null) {
                        folders.peek().mItems.add(placemark);
                        placemark = null;
                    } else if (tag.equals("Point")) {
                        inPoint = false;
                    }
                }
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "cannot parse KML: " + e);
            return false;
        }
        mKmlRoot = root;
        return true;
    }

    private static String localName(String name) {
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }

    /** The text of the current element, with any markup inside it skipped; ends on its end tag. */
    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            }
        }
        return text.toString();
    }

    /** The first "lon,lat[,alt]" tuple of a coordinates text; null when it doesn't parse. */
    private static GeoPoint parseCoordinates(String text) {
        String[] tuples = text.trim().split("\\s+");
        String[] values = tuples[0].split(",");
        if (values.length < 2) {
            return null;
        }
        try {
            double lon = Double.parseDouble(values[0].trim());
            double lat = Double.parseDouble(values[1].trim());
            if (values.length > 2) {
                return new GeoPoint(lat, lon, Double.parseDouble(values[2].trim()));
            }
            return new GeoPoint(lat, lon);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
