/*
 * Dispatches clicks on RoleSelectionActivity's two role choices: kind 0 calls onCustomerClick and
 * any other kind calls onShopOwnerClick, each with the activity and the clicked view.
 */
package com.bralaza.app;

import android.view.View;

public final class RoleClickListener implements View.OnClickListener {

    public final int kind;
    public final RoleSelectionActivity activity;

    public RoleClickListener(RoleSelectionActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                RoleSelectionActivity.onCustomerClick(activity, v);
                return;
            default:
                RoleSelectionActivity.onShopOwnerClick(activity, v);
                return;
        }
    }
}
