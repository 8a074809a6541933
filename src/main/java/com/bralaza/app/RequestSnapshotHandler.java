/*
 * Kotlin Function1 callback that holds a request's sheet, quantity, stock, ids and database and
 * returns whatever RequestActionBottomSheet.onRequestSnapshot returns for them and the snapshot.
 */
package com.bralaza.app;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import kotlin.jvm.functions.Function1;

/** Snapshot callback that passes the request data on to RequestActionBottomSheet. */
public final class RequestSnapshotHandler implements Function1 {

  public final RequestActionBottomSheet sheet;
  public final long quantity, stock;
  public final String requestId, shopId;
  public final FirebaseDatabase database;

  public RequestSnapshotHandler(
      FirebaseDatabase database,
      String requestId,
      RequestActionBottomSheet sheet,
      long quantity,
      long stock,
      String shopId) {
    this.sheet = sheet;
    this.quantity = quantity;
    this.stock = stock;
    this.requestId = requestId;
    this.shopId = shopId;
    this.database = database;
  }

  @Override
  public final Object invoke(Object arg) {
    // The raw Function1 argument is cast to DataSnapshot, so invoking with any other type throws
    // ClassCastException; the handler's result goes back to the caller unchanged.
    return RequestActionBottomSheet.onRequestSnapshot(
        sheet, quantity, stock, requestId, shopId, database, (DataSnapshot) arg);
  }
}
