/*
 * Gives one View.OnClickListener class eighteen handlers on the shop owner's home screen. Each
 * instance is bound to one activity and one kind, and onClick turns that kind into a single static
 * call that takes the activity and the clicked view.
 */
package com.bralaza.app;

import android.view.View;

// Routes the home screen's click targets to their handlers, selected by kind.
public final class HomeClickListener implements View.OnClickListener {

    /**
     * Kinds 0 to 16 select a specific handler, and any other value falls to the last one.
     * Renumbering the cases changes which target every existing listener opens.
     */
    public final int kind;
    public final ShopOwnerHomeActivity activity;

    /**
     * The listener keeps the activity for its whole lifetime, so a view holding the listener also
     * holds the activity.
     */
    public HomeClickListener(ShopOwnerHomeActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Kinds 0 to 15 call handlers on ShopOwnerHomeActivity itself; kind 16 and the default
        // call handlers declared on the two listener classes named below.
        switch (kind) {
            case 0:
                ShopOwnerHomeActivity.openProductList(activity, v);
                return;
            case 1:
                ShopOwnerHomeActivity.openAdminDashboard(activity, v);
                return;
            case 2:
                ShopOwnerHomeActivity.openChatList(activity, v);
                return;
            case 3:
                ShopOwnerHomeActivity.openDashboard(activity, v);
                return;
            case 4:
                ShopOwnerHomeActivity.showSignOutDialog(activity, v);
                return;
            case 5:
                ShopOwnerHomeActivity.openProducts(activity, v);
                return;
            case 6:
                ShopOwnerHomeActivity.openAddProduct(activity, v);
                return;
            case 7:
                ShopOwnerHomeActivity.openBulkVoiceAdd(activity, v);
                return;
            case 8:
                ShopOwnerHomeActivity.openProfile(activity, v);
                return;
            case 9:
                ShopOwnerHomeActivity.openAbout(activity, v);
                return;
            case 10:
                ShopOwnerHomeActivity.openSettings(activity, v);
                return;
            case 11:
                ShopOwnerHomeActivity.onHomeCardClick(activity, v);
                return;
            case 12:
                ShopOwnerHomeActivity.openRequests(activity, v);
                return;
            case 13:
                ShopOwnerHomeActivity.openStaffQr(activity, v);
                return;
            case 14:
                ShopOwnerHomeActivity.openNotifications(activity, v);
                return;
            case 15:
                ShopOwnerHomeActivity.onHomeShortcutClick(activity, v);
                return;
            case 16:
                ShopOwnerHomeActivity$syncHomeData$ordersListener$1.openRequestsFromSnack(activity, v);
                return;
            // Every kind above 16, and any negative kind, ends here.
            default:
                ShopOwnerHomeActivity$syncLowStock$productsListener$1.openAddProductFromNudge(activity, v);
                return;
        }
    }
}
