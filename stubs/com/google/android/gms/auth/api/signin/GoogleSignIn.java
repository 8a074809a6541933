// Stand-in for play-services-auth's GoogleSignIn: the real one hands sign-in to Google's sign-in
// service on the device, which is not here. The sign-in intent goes unanswered by any activity
// here; a run answers it with an Activity result whose data Intent carries the extras "id"
// (account id), "email", "name" and optionally "idToken".
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleSignIn {

    /** Status code of a cancelled sign-in (GoogleSignInStatusCodes.SIGN_IN_CANCELLED). */
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {}

    /**
     * The options are ignored, so the client acts the same whatever was requested.
     */
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /**
     * A missing result or one without an account fails with status 12501 (cancelled). Without an
     * "idToken" extra the token is an unsigned JWT whose payload has "sub" (the account id),
     * "email" and "name".
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra("id");
        String idToken = data == null ? null : data.getStringExtra("idToken");
        if (id == null && idToken == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        if (idToken == null) {
            idToken = unsignedJwt(id, data.getStringExtra("email"), data.getStringExtra("name"));
        }
        return Tasks.forResult(new GoogleSignInAccount(idToken));
    }

    private static String unsignedJwt(String id, String email, String name) {
        try {
            JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
            // put() drops a null value, so an absent email or name is left out of the payload.
            JSONObject payload = new JSONObject().put("sub", id).put("email", email).put("name", name);
            return base64Url(header) + "." + base64Url(payload) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(JSONObject json) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
