package app.export;

import syrazo.taximetter.models.Driver;

/**
 * Writes driver information to a Firebase database location.
 */
public class FirebaseDriverStore {

    private com.google.firebase.database.b dbRef;

    /**
     * The reference is fixed once here; clear and saveDriver both act on it.
     */
    public FirebaseDriverStore(String childName, String rootPath) {
        dbRef = com.google.firebase.database.c_2.b().e().b(rootPath).b(childName);
        dbRef.e().d();
    }

    public void clear() {
        dbRef.f();
    }

    public void saveDriver(Driver driver) {
        dbRef.g(driver);
    }
}
