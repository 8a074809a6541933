// Stand-in for the Firebase Auth client (not served here): signs in from a Google ID token without
// a server. The token is an unsigned JWT "base64url(header).base64url(payload)." whose payload has
// "sub" (the account id, which becomes the user's uid), "email" and "name".
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.json.JSONObject;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        FirebaseUser user;
        try {
            String[] parts = credential.idToken.split("\\.");
            byte[] payload = Base64.getUrlDecoder().decode(parts[1]);
            JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            String uid = claims.optString("sub", "");
            // Any token with a "sub" claim is accepted. Unlike the real service, no signature or
            // expiry is checked.
            if (uid.isEmpty()) throw new IllegalArgumentException("the token has no \"sub\" claim");
            user = new FirebaseUser(uid, claims.optString("name", null), claims.optString("email", null));
        } catch (Exception e) {
            Exception error = new IllegalArgumentException(
                    "The supplied auth credential is malformed or has expired: " + e.getMessage(), e);
            post(() -> source.setException(error));
            return source.getTask();
        }
        post(() -> {
            currentUser = user;
            source.setResult(() -> user);
        });
        return source.getTask();
    }

    public void signOut() {
        currentUser = null;
    }

    /** Task results arrive on the main looper, as with the real client. */
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
