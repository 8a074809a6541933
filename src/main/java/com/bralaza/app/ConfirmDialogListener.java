/*
 * Dialog button listener whose untyped source and target are cast according to action when a
 * button is pressed, so the constructor must receive matching types.
 */
package com.bralaza.app;

import android.content.DialogInterface;

/**
 * Dialog button listener for ProductListActivity's delete confirmation and
 * SettingsActivity's language choice.
 */
public final class ConfirmDialogListener implements DialogInterface.OnClickListener {

  public final int action;
  public final Object source;
  public final String text;
  public final Object target;

  public ConfirmDialogListener(Object source, String text, Object target, int action) {
    this.action = action;
    this.source = source;
    this.text = text;
    this.target = target;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Action 0 needs a ProductListActivity source and a String target; any other action needs a
    // String[] source and a SettingsActivity target, otherwise the cast throws ClassCastException.
    switch (action) {
      case 0 -> ProductListActivity.confirmDeleteProduct((ProductListActivity) source, text, (String) target, dialog, which);
      default -> SettingsActivity.onLanguageChosen((String[]) source, text, (SettingsActivity) target, dialog, which);
    }
  }
}
