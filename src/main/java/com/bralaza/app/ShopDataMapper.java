/*
 * One Function1 serving two callers, picked by action and sharing the stored uid.
 */
package com.bralaza.app;

import com.google.firebase.database.DataSnapshot;

import kotlin.jvm.functions.Function1;

/**
 * Callback for RecentlyViewedManager's shop matching and ReliabilityScoreManager's
 * counter snapshot.
 */
public final class ShopDataMapper implements Function1 {

  public final int action;
  public final String uid;

  public ShopDataMapper(String uid, int action) {
    this.action = action;
    this.uid = uid;
  }

  @Override
  public final Object invoke(Object arg) {
    // Action 0 casts the argument to RecentlyViewedManager.RecentShop and returns matchesUid's
    // result; any other value casts it to DataSnapshot for onCountersLoaded, so the wrong argument
    // type throws ClassCastException.
    return switch (action) {
      case 0 -> RecentlyViewedManager.matchesUid(uid, (RecentlyViewedManager.RecentShop) arg);
      default -> ReliabilityScoreManager.onCountersLoaded(uid, (DataSnapshot) arg);
    };
  }
}
