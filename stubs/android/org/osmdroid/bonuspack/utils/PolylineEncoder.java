// Stand-in for osmbonuspack's PolylineEncoder (osmbonuspack is not served): the encoded polyline
// format (each coordinate as the signed difference to the previous one, in base-64 text chunks).
package org.osmdroid.bonuspack.utils;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class PolylineEncoder {

    /** Encodes the points with the given number of decimal places (5 is the common format). */
    public static String encode(List<GeoPoint> points, int precision) {
        double factor = Math.pow(10, precision);
        StringBuilder encoded = new StringBuilder();
        long lastLat = 0;
        long lastLon = 0;
        for (GeoPoint point : points) {
            long lat = Math.round(point.getLatitude() * factor);
            long lon = Math.round(point.getLongitude() * factor);
            encodeValue(lat - lastLat, encoded);
            encodeValue(lon - lastLon, encoded);
            lastLat = lat;
            lastLon = lon;
        }
        return encoded.toString();
    }

    /** Decodes a polyline written by encode with the same precision. */
    public static ArrayList<GeoPoint> decode(String encoded, int precision) {
        double factor = Math.pow(10, precision);
        ArrayList<GeoPoint> points = new ArrayList<>();
        int[] index = { 0 };
        long lat = 0;
        long lon = 0;
        while (index[0] < encoded.length()) {
            lat += decodeValue(encoded, index);
            lon += decodeValue(encoded, index);
            points.add(new GeoPoint(lat / factor, lon / factor));
        }
        return points;
    }

    private static void encodeValue(long value, StringBuilder encoded) {
        // the sign goes into the lowest bit, then 5-bit chunks from the lowest, each but the last
        // flagged with 0x20, offset by 63 into printable characters
        long shifted = value < 0 ? ~(value << 1) : (value << 1);
        while (shifted >= 0x20) {
            encoded.append((char) ((0x20 | (shifted & 0x1f)) + 63));
            shifted >>= 5;
        }
        encoded.append((char) (shifted + 63));
    }

    private static long decodeValue(String encoded, int[] index) {
        long result = 0;
        int shift = 0;
        int chunk;
        do {
            chunk = encoded.charAt(index[0]++) - 63;
            result |= (long) (chunk & 0x1f) << shift;
            shift += 5;
        } while (chunk >= 0x20 && index[0] < encoded.length());
        return (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
    }
}
