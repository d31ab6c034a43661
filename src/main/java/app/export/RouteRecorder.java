/*
 * Collects location samples as JSON objects in one array and, for samples flagged to update the
 * address, also keeps the address and time in a second array. Either array can be replaced
 * wholesale through its setter, and getRecords logs the serialized size before returning the live
 * array.
 */
package app.export;

import android.content.Context;
import android.location.Location;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.StringPairHelper;

public class RouteRecorder {

    String version = "1.1";
    Boolean enabled = true;

    private Context context;

    private JSONArray records = new JSONArray();
    private JSONArray addresses = new JSONArray();



    public RouteRecorder(Context context) {

        this.context = context;
    }

    /**
     * Any exception from a put, such as one caused by a null location, is swallowed, so that
     * sample is silently not recorded.
     */
    public void addRecord(Location location, double stopped, String address, String timestamp, boolean update_address){

        StringPairHelper.handleFirst("JSON", "Add record");

        try {
            JSONObject json_object = new JSONObject();
            json_object.put("lat", location.getLatitude());
            json_object.put("lng", location.getLongitude());
            json_object.put("sp", stopped);
            if(update_address){
                json_object.put("addr", address);
                json_object.put("time", timestamp);

                JSONObject object2 = new JSONObject();
                object2.put("addr", address);
                object2.put("time", timestamp);
                addresses.put(object2);
            }

            records.put(json_object);

        } catch(Exception ex){
        }

    }

    public JSONArray getRecords(){
        StringPairHelper.handleFirst("JSON", "GET FULL");
        // The size is the UTF-8 byte length of the whole serialized array, so each call costs time
        // in proportion to the recording.
        int size = records.toString().getBytes(StandardCharsets.UTF_8).length;
        StringPairHelper.handleFirst("JSON", "SIZE:" + formatSize(size));
        return records;
    }

    // Shifts the size down by 1024 per unit step and prints it divided by 1024 with the matching unit prefix;
    // 1024 bytes or less are printed as bytes
    public static String formatSize(long size) {
        int unit = 0;
        for (; size > 1048576L; size >>= 10) {
            unit++;
        }
        // Example: 5,000,000 shifts once to 4882 with unit 1; since 4882 exceeds 1024, the index
        // becomes 2, giving 4.8 MB.
        int unitIndex = size > 1024L ? unit + 1 : unit;
        return String.format("%.1f %cB", size > 1024L ? size / 1024.0F : (float) size, " kMGTPE".charAt(unitIndex));
    }

    public JSONArray getAddresses(){
        return addresses;
    }

    /**
     * Stores the caller's array reference itself, so later addRecord calls append to that same
     * array.
     */
    public void setRecords(JSONArray recorded){
        records = recorded;
    }
    public void setAddresses(JSONArray outAddress){

        addresses = outAddress;

    }

}
