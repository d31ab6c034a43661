// Stand-in for Firebase Authentication's sign-in result (firebase-auth is not served). The
// stand-in FirebaseAuth never signs anyone in, so no result is made.
package com.google.firebase.auth;

public interface AuthResult {
}
