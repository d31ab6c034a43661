/*
 * Holds one Firebase Realtime Database reference at rootPath/childName. The server removes that
 * node when the client disconnects, saveDriver overwrites it with a Driver, and clear deletes it.
 */
package app.export;

import syrazo.taximetter.models.Driver;

/**
 * Writes driver information to a Firebase database location.
 */
public class FirebaseDriverStore {

    private com.google.firebase.database.DatabaseReference dbRef;

    public FirebaseDriverStore(String childName, String rootPath) {
        dbRef = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child(rootPath).child(childName);
        dbRef.onDisconnect().removeValue();
    }

    public void clear() {
        dbRef.removeValue();
    }

    public void saveDriver(Driver driver) {
        dbRef.setValue(driver);
    }
}
