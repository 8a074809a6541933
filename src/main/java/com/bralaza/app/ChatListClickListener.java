/*
 * Routes a click, with the stored activity, to a static ChatListActivity handler: 0 to
 * onRetryClick, 1 to onAdminFabClick and any other value to onContactSupportClick.
 */
package com.bralaza.app;

import android.view.View;

/** Forwards a click to one of ChatListActivity's handlers. */
public final class ChatListClickListener implements View.OnClickListener {

  public final int action;
  public final ChatListActivity activity;

  public ChatListClickListener(ChatListActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void onClick(View v) {
    switch (action) {
      case 0 -> ChatListActivity.onRetryClick(activity, v);
      case 1 -> ChatListActivity.onAdminFabClick(activity, v);
      default -> ChatListActivity.onContactSupportClick(activity, v);
    }
  }
}
