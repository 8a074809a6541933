/*
 * Sends clicks from OrderSuccessActivity's views to its static navigation handlers: kind 0 opens
 * requests, and any other kind opens home.
 */
package com.bralaza.app;

import android.view.View;

public final class OrderSuccessClickListener implements View.OnClickListener {
  public final int kind;
  public final OrderSuccessActivity activity;

  public OrderSuccessClickListener(OrderSuccessActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    switch (kind) {
      case 0 -> OrderSuccessActivity.openRequests(activity, view);
      default -> OrderSuccessActivity.openHome(activity, view);
    }
  }
}
