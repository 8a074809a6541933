/*
 * Shares one Function1 class between four CustomerRequestsActivity callbacks. The kind, fixed at
 * construction, decides whether the argument is cast to DataSnapshot or ShopRequest, and whose
 * return value invoke passes back.
 */
package com.bralaza.app;

import com.google.firebase.database.DataSnapshot;

import kotlin.jvm.functions.Function1;

// Forwards loaded data or a tapped request to CustomerRequestsActivity, selected by kind.
public final class RequestsResultDispatcher implements Function1 {

    public final int kind;
    public final CustomerRequestsActivity activity;

    public RequestsResultDispatcher(CustomerRequestsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (kind) {
            case 0:
                // Only kind 0 takes a DataSnapshot; every other kind takes a ShopRequest, so a
                // mismatch throws ClassCastException.
                return CustomerRequestsActivity.onRequestsLoaded(activity, (DataSnapshot) obj);
            case 1:
                return CustomerRequestsActivity.onOrderTapped(activity, (ShopRequest) obj);
            case 2:
                return CustomerRequestsActivity.onCancelClick(activity, (ShopRequest) obj);
            default:
                return CustomerRequestsActivity.onReorderClick(activity, (ShopRequest) obj);
        }
    }
}
