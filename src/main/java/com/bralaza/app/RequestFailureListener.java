/*
 * Captures a request's id, quantity, stock, shop id, sheet and database at construction, then
 * passes all of them with the failure exception to RequestActionBottomSheet.onRequestUpdateFailed.
 */
package com.bralaza.app;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.database.FirebaseDatabase;

/** Failure callback that passes the request data on to RequestActionBottomSheet. */
public final class RequestFailureListener implements OnFailureListener {

  public final long quantity, stock;
  public final String requestId;
  public final RequestActionBottomSheet sheet;
  public final String shopId;
  public final FirebaseDatabase database;

  /**
   * Arguments arrive in a different order from the one onRequestUpdateFailed takes; the stored
   * fields let the call reorder them.
   */
  public RequestFailureListener(
      FirebaseDatabase database,
      String requestId,
      RequestActionBottomSheet sheet,
      long quantity,
      long stock,
      String shopId) {
    this.quantity = quantity;
    this.stock = stock;
    this.requestId = requestId;
    this.sheet = sheet;
    this.shopId = shopId;
    this.database = database;
  }

  @Override
  public final void onFailure(Exception arg) {
    // The handler receives the values captured at construction, since all fields are final, not
    // values read at failure time.
    RequestActionBottomSheet.onRequestUpdateFailed(
        quantity, stock, requestId, sheet, shopId, database, arg);
  }
}
