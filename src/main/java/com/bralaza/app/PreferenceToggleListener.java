/*
 * Forwards a switch change, together with the stored preferences, to a static dark mode handler.
 */
package com.bralaza.app;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

/** Dark mode toggle listener for ProfileActivity and SettingsActivity. */
public final class PreferenceToggleListener implements CompoundButton.OnCheckedChangeListener {

  public final int action;
  public final SharedPreferences preferences;

  public PreferenceToggleListener(SharedPreferences preferences, int action) {
    this.action = action;
    this.preferences = preferences;
  }

  @Override
  public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Action 0 goes to ProfileActivity's handler; every other value, not just 1, goes to
    // SettingsActivity's, each getting the same preferences, button and checked state.
    if (action == 0) {
      ProfileActivity.onDarkModeChanged(preferences, buttonView, isChecked);
    } else {
      SettingsActivity.onDarkModeChanged(preferences, buttonView, isChecked);
    }
  }
}
