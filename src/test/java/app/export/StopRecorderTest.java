/*
 * Exercises StopRecorder on the Robolectric application context. Stops are JSON objects with an id
 * and a description, and they are added in order. removeRecordsById must drop only the stop whose
 * id matches exactly.
 */
package app.export;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StopRecorderTest {

    private static JSONObject stop(String id, String desc) throws Exception {
        // put returns the same JSONObject, so the id and description are chained onto one object.
        return new JSONObject().put("id", id).put("desc", desc);
    }

    @Test
    public void addsListsAndRemovesStopsById() throws Exception {
        StopRecorder recorder = new StopRecorder(RuntimeEnvironment.getApplication());
        recorder.add(stop("7", "school"));
        recorder.add(stop("8", "airport"));
        // An id that only holds the removed one stays
        recorder.add(stop("18", "station"));

        recorder.removeRecordsById("8");

        JSONArray left = recorder.getRecords();
        // Three stops are added and one is removed, which leaves two. They keep insertion order:
        // index 0 is the first stop added and index 1 is the third.
        assertEquals(2, left.length());
        assertEquals("school", left.getJSONObject(0).getString("desc"));
        assertEquals("station", left.getJSONObject(1).getString("desc"));
    }
}
