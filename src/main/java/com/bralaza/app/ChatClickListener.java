/*
 * Routes a click, with the stored activity, to a static ChatActivity handler: onBackClicked for
 * action 0 and onSendClicked for any other action.
 */
package com.bralaza.app;

import android.view.View;

/** Forwards a click to one of ChatActivity's handlers. */
public final class ChatClickListener implements View.OnClickListener {

  public final int action;
  public final ChatActivity activity;

  public ChatClickListener(ChatActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void onClick(View v) {
    switch (action) {
      case 0 -> ChatActivity.onBackClicked(activity, v);
      default -> ChatActivity.onSendClicked(activity, v);
    }
  }
}
