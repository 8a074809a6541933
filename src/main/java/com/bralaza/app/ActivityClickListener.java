/*
 * Routes clicks from views of BulkVoiceAddActivity to its static handlers, using the kind chosen
 * when the listener is built.
 */
package com.bralaza.app;

import android.view.View;

public final class ActivityClickListener implements View.OnClickListener {
  public final int kind;
  public final BulkVoiceAddActivity activity;

  public ActivityClickListener(BulkVoiceAddActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    switch (kind) {
      case 0 -> BulkVoiceAddActivity.onMicClicked(activity, view);
      case 1 -> BulkVoiceAddActivity.onSaveAllClicked(activity, view);
      // Any kind other than 0 or 1 adds a row.
      default -> BulkVoiceAddActivity.onAddRowClicked(activity, view);
    }
  }
}
