package com.bralaza.app;

import android.net.Uri;

// Receives launcher results for AddProductActivity, selected by kind.
public final class AddProductCallback implements d.b_2 {

    /**
     * Kind 0 receives a speech result, kind 1 the audio permission result, and any other kind the
     * picked image Uri.
     */
    public final int kind;
    public final AddProductActivity activity;

    public AddProductCallback(AddProductActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void a(Object obj) {
        switch (kind) {
            case 0:
                AddProductActivity.forwardSpeechResult(activity, (d.a_2) obj);
                return;
            case 1: {
                // Unboxing throws NullPointerException if a null result arrives for kind 1.
                boolean allGranted = (Boolean) obj;
                AddProductActivity.onAudioPermissionResult(activity, allGranted);
                return;
            }
            default:
                AddProductActivity.onImagePicked(activity, (Uri) obj);
                return;
        }
    }
}
