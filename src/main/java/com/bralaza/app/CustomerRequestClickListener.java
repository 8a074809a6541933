/*
 * Binds one shop request to a row click and invokes the adapter's matching callback with it,
 * looked up at click time.
 */
package com.bralaza.app;

import android.view.View;

/** Forwards a click on a request row to one of CustomerRequestAdapter's handlers. */
public final class CustomerRequestClickListener implements View.OnClickListener {

  public final int action;
  public final CustomerRequestAdapter adapter;
  public final ShopRequest request;

  public CustomerRequestClickListener(CustomerRequestAdapter adapter, ShopRequest request, int action) {
    this.action = action;
    this.adapter = adapter;
    this.request = request;
  }

  @Override
  public final void onClick(View v) {
    // Actions 0 and 1 invoke the cancel and reorder callbacks directly; any other action calls the
    // item callback only when it is set.
    switch (action) {
      case 0 -> adapter.getOnCancelClick().invoke(request);
      case 1 -> adapter.getOnReorderClick().invoke(request);
      default -> { if (adapter.getOnItemClick() != null) adapter.getOnItemClick().invoke(request); }
    }
  }
}
