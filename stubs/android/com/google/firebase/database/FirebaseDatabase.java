// Stand-in for the Firebase Realtime Database (firebase-database is not served and its server
// can't be reached here): one in-memory tree for the process, with each written value kept under
// its path.
package com.google.firebase.database;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /** Written values by path ("drivers/12"), without leading or trailing slashes. */
    private final Map<String, Object> values = new TreeMap<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** The root of the tree. */
    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** Replaces the value at the path and everything below it. */
    synchronized void write(String path, Object value) {
        clear(path);
        if (value != null) {
            values.put(path, value);
        }
    }

    /** Removes the value at the path and everything below it. */
    synchronized void clear(String path) {
        Iterator<String> keys = values.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            if (path.isEmpty() || key.equals(path) || key.startsWith(path + "/")) {
                keys.remove();
            }
        }
    }
}
