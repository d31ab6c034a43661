/*
 * Holds stop entries as JSON objects in an array that callers fill with add or replace with
 * setRecords. Entries whose "id" field matches a value can be removed. Each removal rebuilds the
 * array from a list of its object entries and stores the new array in records. getRecords logs the
 * serialized size and then returns the array itself.
 */
package app.export;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.StringPairHelper;

public class StopRecorder {

    String version = "1.1";
    Boolean enabled = true;

    private Context context;

    private JSONArray records = new JSONArray();
    private JSONArray pending = new JSONArray();

    /**
     * Entries that are not JSON objects are skipped, so list positions match array positions only
     * when every entry is an object.
     */
    public static List<JSONObject> toJsonObjectList(JSONArray array) {

        int arrayLen = array.length();
        List<JSONObject> result = new ArrayList<JSONObject>(arrayLen);

        for (int i = 0; i < arrayLen; i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null)
                result.add(obj);
        }
        return result;
    }

    // Shifts the size down by 1024 per unit step and prints it divided by 1024 with the matching unit prefix
    public static String formatSize(long size) {
        int unit = 0;
        for (; size > 1048576L; size >>= 10) {
            unit++;
        }
        // The index is always one step above the shift count, so even small sizes are divided by
        // 1024; for example, 500 bytes gives 0.5 kB.
        int unitIndex = unit + 1;
        return String.format("%.1f %cB", size / 1024.0F, " kMGTPE".charAt(unitIndex));
    }


    public StopRecorder(Context context) {

        this.context = context;
    }

    public void add(JSONObject json_object){

        records.put(json_object);
    }

    public JSONArray getRecords(){
        StringPairHelper.handleFirst("JSON", "GET FULL");
        // Recreates the array if setRecords was given null, so the returned value is never null.
        if(records == null) records = new JSONArray();
        try {
            int size = records.toString().getBytes("UTF-8").length;
            StringPairHelper.handleFirst("JSON", "SIZE:" + formatSize(size));

        }catch(UnsupportedEncodingException e){
            Log.e("JSON","Get ARRAY"+ e.toString());
        }


        return records;
    }

    public void setRecords(JSONArray recorded){

        records = recorded;
    }

    //Returns a copy of the JSON array without the item at the given index
    public JSONArray removeRecord(int i, JSONArray jarray){
        List<JSONObject> jsonValues = toJsonObjectList(jarray);

        // Throws IndexOutOfBoundsException when i is outside the filtered list.
        jsonValues.remove(i);
        JSONArray jsonArray = new JSONArray();

        // Build new json array
        for (JSONObject jsonObj : jsonValues) {
            jsonArray.put(jsonObj);
        }
        return jsonArray;

    }

    public void removeRecordsById(String rID){

        for(int i=0; i< records.length(); i++){
            try {

                String id = records.getJSONObject(i).getString("id");
                if (id.equals(rID)) {
                    // An array returned earlier by getRecords keeps the removed entry, because
                    // records now points to a new array.
                    records = removeRecord(i, records);
                    // Steps back because the following entry has moved into slot i, so consecutive
                    // matches are all removed; entries without an id are skipped through the
                    // caught exception.
                    i--;
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
    }

}
