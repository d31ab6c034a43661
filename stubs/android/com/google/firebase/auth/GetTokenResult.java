// Stand-in for Firebase Authentication's token result (firebase-auth is not served). The stand-in
// FirebaseAuth has no signed-in user, so no token is made.
package com.google.firebase.auth;

public class GetTokenResult {
}
