/*
 * Handles SettingsActivity's three actions by kind, mostly inline: 0 asks the companion to show
 * the sign-out dialog, 1 starts AboutActivity, and any other kind finishes the activity.
 */
package com.bralaza.app;

import android.content.Intent;
import android.view.View;

public final class SettingsClickListener implements View.OnClickListener {

    public final int kind;
    public final SettingsActivity activity;

    public SettingsClickListener(SettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                SettingsActivity.Companion.showSignOutDialog(activity);
                return;
            case 1:
                activity.startActivity(new Intent(activity, AboutActivity.class));
                return;
            default:
                // finish() closes this screen and returns to the one beneath it in the back stack.
                activity.finish();
                return;
        }
    }
}
