/*
 * Sends clicks to one of three DiscoverActivity navigation methods, called on the instance: kind 0
 * opens search, 1 browses shops, and any other kind opens product search, each given the clicked
 * view.
 */
package com.bralaza.app;

import android.view.View;

public final class DiscoverClickListener implements View.OnClickListener {

    public final int kind;
    public final DiscoverActivity activity;

    public DiscoverClickListener(DiscoverActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                activity.openSearch(v);
                return;
            case 1:
                activity.openBrowseShops(v);
                return;
            default:
                activity.openProductSearch(v);
                return;
        }
    }
}
