/*
 * Routes clicks from two AddProductActivity views to static handlers: kind 0 goes to the
 * image-pick handler and every other kind to the microphone handler, each receiving the activity
 * and the clicked view.
 */
package com.bralaza.app;

import android.view.View;

public final class AddProductClickListener implements View.OnClickListener {

    public final int kind;
    public final AddProductActivity activity;

    public AddProductClickListener(AddProductActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                AddProductActivity.onPickImageClick(activity, v);
                return;
            default:
                AddProductActivity.onMicClick(activity, v);
                return;
        }
    }
}
