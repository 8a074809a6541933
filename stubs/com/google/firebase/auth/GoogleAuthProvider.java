// Stand-in for the Firebase Auth client (not served here): makes a credential from a Google ID
// token.
package com.google.firebase.auth;

public class GoogleAuthProvider {

    private GoogleAuthProvider() {}

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
