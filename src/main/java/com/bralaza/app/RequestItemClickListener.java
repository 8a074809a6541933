/*
 * Click listener for a RequestAdapter row that holds the adapter and the row's ShopRequest. Kind 0
 * routes to RequestVH.onManageClick and any other kind to RequestVH.onItemClick, each receiving
 * the adapter, the request and the view.
 */
package com.bralaza.app;

import android.view.View;

public final class RequestItemClickListener implements View.OnClickListener {

    public final int kind;
    public final RequestAdapter adapter;
    public final ShopRequest request;

    public RequestItemClickListener(RequestAdapter adapter, ShopRequest request, int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.request = request;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                RequestAdapter.RequestVH.onManageClick(adapter, request, v);
                return;
            }
            default: {
                RequestAdapter.RequestVH.onItemClick(adapter, request, v);
                return;
            }
        }
    }
}
