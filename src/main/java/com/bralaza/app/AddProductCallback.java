/*
 * Adapts one ActivityResultCallback class to three AddProductActivity launchers. The integer fixed
 * at construction decides how the untyped result is cast and which static handler receives it
 * along with the activity.
 */
package com.bralaza.app;

import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

// Receives launcher results for AddProductActivity, selected by kind.
public final class AddProductCallback implements ActivityResultCallback {

    public final int kind;
    public final AddProductActivity activity;

    public AddProductCallback(AddProductActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        switch (kind) {
            case 0:
                AddProductActivity.forwardSpeechResult(activity, (ActivityResult) obj);
                return;
            case 1: {
                // The result is unboxed from Boolean, so a null result would throw
                // NullPointerException here before the handler runs.
                boolean allGranted = (Boolean) obj;
                AddProductActivity.onAudioPermissionResult(activity, allGranted);
                return;
            }
            // Any kind other than 0 or 1 treats the result as a Uri.
            default:
                AddProductActivity.onImagePicked(activity, (Uri) obj);
                return;
        }
    }
}
