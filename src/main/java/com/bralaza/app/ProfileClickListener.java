/*
 * Passes a click and the stored activity to ProfileActivity's static English handler when action
 * is 0 and to its Hindi handler for any other value.
 */
package com.bralaza.app;

import android.view.View;

/** Forwards a click to one of ProfileActivity's handlers. */
public final class ProfileClickListener implements View.OnClickListener {

  public final int action;
  public final ProfileActivity activity;

  public ProfileClickListener(ProfileActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void onClick(View v) {
    switch (action) {
      case 0 -> ProfileActivity.onEnglishSelected(activity, v);
      default -> ProfileActivity.onHindiSelected(activity, v);
    }
  }
}
