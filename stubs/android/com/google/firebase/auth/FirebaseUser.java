// Stand-in for Firebase Authentication's signed-in user (firebase-auth is not served). The
// stand-in FirebaseAuth never signs anyone in, so no instance is made.
package com.google.firebase.auth;

public abstract class FirebaseUser {
}
