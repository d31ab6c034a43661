/*
 * Converts between JSON text and plain Java collections using org.json. Parsing first builds
 * org.json objects, then unwrapValue, unwrapObject and unwrapArray recurse through them to produce
 * HashMap, ArrayList, boxed scalars, and null in place of JSONObject.NULL. Serializing handles
 * null, String, Number and Boolean directly and sends maps and collections through writeValue,
 * which recurses over a JSONStringer. JSONException from org.json reaches callers as IOException.
 */
package app.json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

public class JsonConverter {

    /**
     * The text must be a JSON object; input such as "[1]" fails inside the JSONObject constructor
     * and is rethrown as IOException.
     */
    public static Map<String, Object> parseMap(final String content) throws IOException {
        try {
            return unwrapObject(new JSONObject(content));
        } catch (final JSONException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Accepts any top-level JSON value, so "42" returns a number and "[1,{}]" returns a List
     * holding a number and an empty Map.
     */
    public static Object parseValue(final String content) throws IOException {
        try {
            return unwrapValue(new JSONTokener(content).nextValue());
        } catch (final JSONException ex) {
            throw new IOException(ex);
        }
    }

    public static String toJson(Map<String,Object> map) throws IOException {
       return toJsonValue(map);
    }

    /**
     * Scalars bypass the stringer: the string a"b becomes "a\"b" with the inner quote escaped.
     * numberToString rejects non-finite numbers such as NaN, which is reported as IOException.
     */
    public static String toJsonValue(final Object value) throws IOException {
        if (value == null) {
            return "null";
        }
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        if (value instanceof Number) {
            try {
                return JSONObject.numberToString((Number) value);
            } catch (final JSONException ex) {
                throw new IOException("Could not serialize number", ex);
            }
        }
        if (value instanceof Boolean) {
            return (boolean) value ? "true" : "false";
        }
        try {
            final JSONStringer jsonStringer = new JSONStringer();
            writeValue(value, jsonStringer);
            return jsonStringer.toString();
        } catch (final JSONException ex) {
            throw new IOException("Failed to serialize JSON", ex);
        }
    }

    private static void writeValue(final Object value, final JSONStringer jsonStringer) throws JSONException {
        // Map keys are cast to String, so a map with non-String keys throws ClassCastException,
        // which is not turned into IOException. Entries are written in the map's own iteration
        // order.
        if (value instanceof Map<?, ?>) {
            jsonStringer.object();
            final Set<? extends Map.Entry<?, ?>> entrySet = ((Map<?, ?>) value).entrySet();
            for (final Map.Entry<?, ?> entry : entrySet) {
                jsonStringer.key((String) entry.getKey());
                writeValue(entry.getValue(), jsonStringer);
            }
            jsonStringer.endObject();
        } else if (value instanceof Collection<?>) {
            final Collection<?> collection = (Collection<?>) value;
            jsonStringer.array();
            for (Object element : collection) {
                writeValue(element, jsonStringer);
            }
            jsonStringer.endArray();
        } else {
            jsonStringer.value(value);
        }
    }

    /**
     * Recurses until only scalars remain; objects become HashMaps, so the key order of the source
     * text is not kept.
     */
    private static Object unwrapValue(final Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return unwrapObject((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return unwrapArray((JSONArray) value);
        }
        if (value.equals(JSONObject.NULL)) {
            return null;
        }
        return value;
    }

    private static List<Object> unwrapArray(final JSONArray array) throws JSONException {
        final List<Object> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(unwrapValue(array.get(i)));
        }
        return list;
    }

    private static Map<String, Object> unwrapObject(final JSONObject jsonObject) throws JSONException {
        final Map<String, Object> map = new HashMap<>(jsonObject.length());
        for (final Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
            final String key = it.next();
            map.put(key, unwrapValue(jsonObject.get(key)));
        }
        return map;
    }
}
