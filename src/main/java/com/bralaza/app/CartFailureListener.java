/*
 * Routes a task failure to CartManager with the exception unchanged: action 0 goes to
 * onCartWriteFailure, and every other value goes to onCartRemoveFailure.
 */
package com.bralaza.app;

import com.google.android.gms.tasks.OnFailureListener;

/** Passes task failures to one of CartManager's failure handlers. */
public final class CartFailureListener implements OnFailureListener {

  public final int action;

  public CartFailureListener(int action) {
    this.action = action;
  }

  @Override
  public final void onFailure(Exception e) {
    switch (action) {
      case 0 -> CartManager.onCartWriteFailure(e);
      default -> CartManager.onCartRemoveFailure(e);
    }
  }
}
