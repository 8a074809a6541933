package com.bralaza.app;

import android.view.View;

/** Forwards a click to one of ProductListActivity's handlers, chosen by {@code action}. */
public final class ProductListClickListener implements View.OnClickListener {

  public final int action;
  public final ProductListActivity activity;

  public ProductListClickListener(ProductListActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void onClick(View v) {
    // Action 0 closes; every other value, not only 1, adds a product.
    switch (action) {
      case 0 -> ProductListActivity.onCloseClicked(activity, v);
      default -> ProductListActivity.onAddProductClicked(activity, v);
    }
  }
}
