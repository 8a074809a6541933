/*
 * Keeps the host as a plain AppCompatActivity and casts it to the type the action expects only
 * when a dialog button is pressed.
 */
package com.bralaza.app;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Sign-out confirmation listener shared by CustomerHomeActivity, SettingsActivity and
 * ShopOwnerHomeActivity.
 */
public final class DialogHostListener implements DialogInterface.OnClickListener {

  public final int action;
  public final AppCompatActivity host;

  public DialogHostListener(AppCompatActivity host, int action) {
    this.action = action;
    this.host = host;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Action 0 requires a CustomerHomeActivity host, 1 a SettingsActivity, and anything else a
    // ShopOwnerHomeActivity; a mismatched host throws ClassCastException at click time, not at
    // construction.
    switch (action) {
      case 0 -> CustomerHomeActivity.signOutConfirmed((CustomerHomeActivity) host, dialog, which);
      case 1 -> SettingsActivity.onSignOutConfirmed((SettingsActivity) host, dialog, which);
      default -> ShopOwnerHomeActivity.confirmSignOut((ShopOwnerHomeActivity) host, dialog, which);
    }
  }
}
