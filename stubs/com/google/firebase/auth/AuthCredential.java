// Stand-in for the Firebase Auth client (not served here): a credential holding the provider's
// ID token.
package com.google.firebase.auth;

public class AuthCredential {

    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
