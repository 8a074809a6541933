// Stand-in for the Firebase Storage client (not served here): objects are files under the app's
// files folder, storage/<path>, and a download URL is that file's file:// Uri. The app never hands
// the client a Context, so the application is read from ActivityThread.currentApplication().
package com.google.firebase.storage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.io.File;

/**
 * Unlike the real client, no initialized FirebaseApp is needed here.
 */
public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {}

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    /** Task results arrive on the main looper, as with the real client. */
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static Context context() throws ReflectiveOperationException {
        Object app = Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        if (app == null) throw new IllegalStateException("No application is running");
        return (Context) app;
    }

    static File file(Context context, String path) {
        return new File(new File(context.getFilesDir(), "storage"), path);
    }
}
