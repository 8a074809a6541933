/*
 * Carries the arguments for a confirmation dialog's button and, on click, passes them with the
 * dialog and button index to one handler on CartActivity or RequestActionBottomSheet. The same
 * three untyped fields mean different things for each kind, and each branch of onClick casts them
 * back, so the constructor used must match the kind.
 */
package com.bralaza.app;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.List;

public final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {
  public final int kind;
  public final Object owner;
  public final String label;
  public final Object payload;
  public final Object extra;

  public ConfirmDialogClickListener(CartActivity activity, List items, FirebaseUser user,
      String address) {
    this.kind = 0;
    this.owner = activity;
    this.payload = items;
    this.extra = user;
    this.label = address;
  }

  /**
   * Kind 1 expects an ArrayList owner, a database payload and a RequestActionBottomSheet extra;
   * kind 2 expects an EditText owner and a CartItem extra. Kinds 0 and 3 have their own
   * constructors, whose field layouts differ from this one.
   */
  public ConfirmDialogClickListener(Object owner, FirebaseDatabase db, String label,
      Object extra, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.payload = db;
    this.label = label;
    this.extra = extra;
  }

  public ConfirmDialogClickListener(FirebaseDatabase db, String label,
      RequestActionBottomSheet sheet, Context context) {
    this.kind = 3;
    this.owner = db;
    this.label = label;
    this.payload = sheet;
    this.extra = context;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    switch (kind) {
      case 0 -> {
        CartActivity.onConfirmSendRequest(
            (CartActivity) owner,
            (List) payload,
            (FirebaseUser) extra,
            label, dialog, which);
      }
      case 1 -> {
        RequestActionBottomSheet.onItemsConfirmed(
            (ArrayList) owner,
            (FirebaseDatabase) payload,
            label,
            (RequestActionBottomSheet) extra, dialog, which);
      }
      case 2 -> {
        RequestActionBottomSheet.onEditConfirmed(
            (EditText) owner,
            (FirebaseDatabase) payload,
            label,
            (CartItem) extra, dialog, which);
      }
      // Reached by kind 3 and by any kind other than 0, 1 and 2.
      default -> {
        RequestActionBottomSheet.onActionConfirmed((FirebaseDatabase) owner, label,
            (RequestActionBottomSheet) payload, (Context) extra, dialog, which);
      }
    }
  }
}
