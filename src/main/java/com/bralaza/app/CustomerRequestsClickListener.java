/*
 * Forwards a click, with the stored activity, to a static CustomerRequestsActivity handler.
 */
package com.bralaza.app;

import android.view.View;

/** Forwards a click to one of CustomerRequestsActivity's handlers. */
public final class CustomerRequestsClickListener implements View.OnClickListener {

  public final int action;
  public final CustomerRequestsActivity activity;

  public CustomerRequestsClickListener(CustomerRequestsActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void onClick(View v) {
    // Action 0 goes to the done chip handler, 1 to retry, 2 to the all chip, and any other value
    // to the pending chip handler.
    switch (action) {
      case 0 -> CustomerRequestsActivity.onDoneChipClick(activity, v);
      case 1 -> CustomerRequestsActivity.onRetryClick(activity, v);
      case 2 -> CustomerRequestsActivity.onAllChipClick(activity, v);
      default -> CustomerRequestsActivity.onPendingChipClick(activity, v);
    }
  }
}
