// Stand-in for play-services-auth's GoogleSignInAccount, the result of the GoogleSignIn stand-in
// (Google's sign-in service is not here).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
