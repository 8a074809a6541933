/*
 * Click listener for a cart row that passes the row's stored item, its view holder and the clicked
 * view to a static quantity handler in CartAdapter.CartViewHolder.
 */
package com.bralaza.app;

import android.view.View;

/** Forwards a click on a cart row to one of CartAdapter.CartViewHolder's handlers. */
public final class CartItemClickListener implements View.OnClickListener {

  public final int action;
  public final CartItem item;
  public final CartAdapter.CartViewHolder holder;

  public CartItemClickListener(CartItem item, CartAdapter.CartViewHolder holder, int action) {
    this.action = action;
    this.item = item;
    this.holder = holder;
  }

  @Override
  public final void onClick(View v) {
    // Action 0 selects the increase handler; every other value, not just 1, falls to the decrease
    // handler.
    switch (action) {
      case 0 -> CartAdapter.CartViewHolder.onQuantityIncreaseClicked(item, holder, v);
      default -> CartAdapter.CartViewHolder.onQuantityDecreaseClicked(item, holder, v);
    }
  }
}
