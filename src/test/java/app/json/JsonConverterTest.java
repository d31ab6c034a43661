/*
 * Exercises JsonConverter in both directions. parseMap reads top-level objects, parseValue and
 * toJsonValue handle any single value, and toJson writes maps, including nested objects, arrays,
 * escaped quotes and nulls.
 */
package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JsonConverterTest {

    @Test
    @SuppressWarnings("unchecked")
    public void jsonToMapAndBackKeepsNestedValues() throws IOException {
        // Each escaped quote in the Java text becomes a JSON escape, so the driver value parses to
        // a name that contains literal quote marks.
        String json = "{\"driver\":\"Ann \\\"A\\\"\",\"shift\":{\"trips\":[1,2.5,{\"paid\":true}],\"note\":null},"
                + "\"total\":12}";

        Map<String, Object> map = JsonConverter.parseMap(json);
        assertEquals("Ann \"A\"", map.get("driver"));
        // assertEquals boxes 12 to Integer, so a whole number must come back as Integer, not Long
        // or Double.
        assertEquals(12, map.get("total"));
        Map<String, Object> shift = (Map<String, Object>) map.get("shift");
        // An explicit null keeps its key, so containsKey and get together tell a null member from
        // an absent one.
        assertTrue(shift.containsKey("note"));
        assertNull(shift.get("note"));
        List<Object> trips = (List<Object>) shift.get("trips");
        // Inside the list, 1 stays an Integer and 2.5 a Double.
        assertEquals(Arrays.asList(1, 2.5), trips.subList(0, 2));
        assertEquals(true, ((Map<String, Object>) trips.get(2)).get("paid"));

        // Written back and read again, the same maps, lists and scalars come out.
        assertEquals(map, JsonConverter.parseMap(JsonConverter.toJson(map)));
    }

    @Test
    public void topLevelValuesOnlyThroughParseValue() throws IOException {
        assertEquals(Arrays.asList("a", null), JsonConverter.parseValue("[\"a\",null]"));
        assertNull(JsonConverter.parseValue("null"));
        assertEquals("\"x\"", JsonConverter.toJsonValue("x"));
        try {
            JsonConverter.parseMap("[1,2]");
            fail("a top-level array is not a map");
        } catch (IOException expected) {
            // parseMap wants an object
        }
        try {
            JsonConverter.toJsonValue(Double.NaN);
            fail("NaN has no JSON form");
        } catch (IOException expected) {
            // numbers JSON cannot hold are refused
        }
    }
}
