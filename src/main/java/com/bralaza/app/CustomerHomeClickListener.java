/*
 * Maps one integer action per home screen control to a static CustomerHomeActivity handler,
 * passing the stored activity and the clicked view.
 */
package com.bralaza.app;

import android.view.View;

/** Forwards a click to one of CustomerHomeActivity's handlers, chosen by {@code action}. */
public final class CustomerHomeClickListener implements View.OnClickListener {

  /**
   * Set once at construction and final, so one instance always calls the same handler.
   */
  public final int action;
  public final CustomerHomeActivity activity;

  public CustomerHomeClickListener(CustomerHomeActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void onClick(View v) {
    // Values 0 to 10 each pick their own handler; 11 and any other unlisted value, negatives
    // included, reach openCustomerRequests instead of failing, so a mistyped action code still
    // calls that handler.
    switch (action) {
      case 0 -> CustomerHomeActivity.openMap(activity, v);
      case 1 -> CustomerHomeActivity.openChatList(activity, v);
      case 2 -> CustomerHomeActivity.openWishlist(activity, v);
      case 3 -> CustomerHomeActivity.openNotifications(activity, v);
      case 4 -> CustomerHomeActivity.openCart(activity, v);
      case 5 -> CustomerHomeActivity.openProfile(activity, v);
      case 6 -> CustomerHomeActivity.openAbout(activity, v);
      case 7 -> CustomerHomeActivity.openSearch(activity, v);
      case 8 -> CustomerHomeActivity.openSettings(activity, v);
      case 9 -> CustomerHomeActivity.onSignOutClicked(activity, v);
      case 10 -> CustomerHomeActivity.openBrowseShops(activity, v);
      default -> CustomerHomeActivity.openCustomerRequests(activity, v);
    }
  }
}
