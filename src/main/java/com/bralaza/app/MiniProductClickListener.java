/*
 * Binds one ProductResult and its ShopProductMiniAdapter to a click target in a MiniVH row. Kind 0
 * passes them to onProductClick, and every other kind to onProductBounceClick, along with the
 * clicked view.
 */
package com.bralaza.app;

import android.view.View;

public final class MiniProductClickListener implements View.OnClickListener {

    public final int kind;
    public final SearchResultAdapter.ShopProductMiniAdapter adapter;
    /**
     * Fixed at construction, so a rebound row needs a new listener for its new result.
     */
    public final ProductResult result;

    public MiniProductClickListener(SearchResultAdapter.ShopProductMiniAdapter adapter, ProductResult result, int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.result = result;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                SearchResultAdapter.ShopProductMiniAdapter.MiniVH.onProductClick(adapter, result, v);
                return;
            }
            default: {
                SearchResultAdapter.ShopProductMiniAdapter.MiniVH.onProductBounceClick(adapter, result, v);
                return;
            }
        }
    }
}
