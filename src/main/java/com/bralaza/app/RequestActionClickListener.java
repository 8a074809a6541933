/*
 * Routes a bottom sheet click, with the stored sheet, to a static RequestActionBottomSheet
 * handler.
 */
package com.bralaza.app;

import android.view.View;

/** Forwards a click to one of RequestActionBottomSheet's handlers. */
public final class RequestActionClickListener implements View.OnClickListener {

  public final int action;
  public final RequestActionBottomSheet sheet;

  public RequestActionClickListener(RequestActionBottomSheet sheet, int action) {
    this.action = action;
    this.sheet = sheet;
  }

  @Override
  public final void onClick(View v) {
    // 0 goes to onApproveClicked, 1 to onDeclineClicked, 2 to onChatClicked, 3 to onCallClicked,
    // and every other value to onDismissClicked.
    switch (action) {
      case 0 -> RequestActionBottomSheet.onApproveClicked(sheet, v);
      case 1 -> RequestActionBottomSheet.onDeclineClicked(sheet, v);
      case 2 -> RequestActionBottomSheet.onChatClicked(sheet, v);
      case 3 -> RequestActionBottomSheet.onCallClicked(sheet, v);
      default -> RequestActionBottomSheet.onDismissClicked(sheet, v);
    }
  }
}
