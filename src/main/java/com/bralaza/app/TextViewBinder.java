/*
 * Function1 that keeps a TextView and, when invoked with a DataSnapshot, passes both to one of
 * four static handlers and returns that handler's result.
 */
package com.bralaza.app;

import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;

import kotlin.jvm.functions.Function1;

/**
 * Snapshot callback that hands a TextView to a handler in CustomerHomeActivity,
 * ShopOwnerHomeActivity or StaffQrActivity.
 */
public final class TextViewBinder implements Function1 {

  public final int action;
  public final TextView view;

  public TextViewBinder(TextView view, int action) {
    this.action = action;
    this.view = view;
  }

  @Override
  public final Object invoke(Object arg) {
    // Actions 0 and 1 use CustomerHomeActivity's unread and active order counters, 2 the shop
    // owner badge, and any other value StaffQrActivity's status text.
    return switch (action) {
      case 0 -> CustomerHomeActivity.countUnreadNotifications(view, (DataSnapshot) arg);
      case 1 -> CustomerHomeActivity.countActiveOrders(view, (DataSnapshot) arg);
      case 2 -> ShopOwnerHomeActivity.updateNotifBadge(view, (DataSnapshot) arg);
      default -> StaffQrActivity.updateStatusText(view, (DataSnapshot) arg);
    };
  }
}
