// Stand-in for the Firebase Realtime Database's on-disconnect operations (firebase-database is not
// served). The stand-in's tree lives in this process and ends with it, which is the only
// disconnect there is, so a removal on disconnect is assured without further work.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class OnDisconnect {

    OnDisconnect() {
    }

    public Task<Void> removeValue() {
        return Tasks.forResult(null);
    }
}
