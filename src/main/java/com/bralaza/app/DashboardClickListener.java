/*
 * Dispatches clicks on ShopOwnerDashboardActivity's back control and its three filter chips. The
 * kind fixed at construction chooses the handler, which is called statically with the activity and
 * the clicked view.
 */
package com.bralaza.app;

import android.view.View;

public final class DashboardClickListener implements View.OnClickListener {

    public final int kind;
    public final ShopOwnerDashboardActivity activity;

    public DashboardClickListener(ShopOwnerDashboardActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                ShopOwnerDashboardActivity.onBackClick(activity, v);
                return;
            case 1:
                ShopOwnerDashboardActivity.onTodayChipClick(activity, v);
                return;
            case 2:
                ShopOwnerDashboardActivity.onWeekChipClick(activity, v);
                return;
            // Any kind above 2, not only 3, reaches the all-chip handler.
            default:
                ShopOwnerDashboardActivity.onAllChipClick(activity, v);
                return;
        }
    }
}
