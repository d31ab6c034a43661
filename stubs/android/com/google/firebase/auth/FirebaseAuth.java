// Stand-in for Firebase Authentication (firebase-auth is not served and its server can't be reached
// here): no user is ever signed in. Sign-in fails as it does without a network, and token requests
// fail for want of a user.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseNetworkException;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    /** Told when the signed-in user changes. */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** Always null: nobody is signed in. */
    public FirebaseUser getCurrentUser() {
        return null;
    }

    public Task<AuthResult> signInAnonymously() {
        return Tasks.forException(new FirebaseNetworkException("The authentication server is not reachable"));
    }

    /** Nobody is signed in, so there is nobody to sign out and no listener to tell. */
    public void signOut() {
    }

    public Task<GetTokenResult> getAccessToken(boolean forceRefresh) {
        return Tasks.forException(new FirebaseException("No user is signed in"));
    }

    /** No listener can be added to this stand-in, so there is none to remove. */
    public void removeAuthStateListener(AuthStateListener listener) {
    }
}
