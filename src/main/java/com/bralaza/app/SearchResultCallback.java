/*
 * Passes asynchronous results into CustomerSearchActivity. Kind 0 takes a Location, kind 1 a
 * SearchShopGroup to open, and any other kind a ProductResult whose sheet is shown; the handler's
 * return value is returned.
 */
package com.bralaza.app;

import android.location.Location;

import kotlin.jvm.functions.Function1;

public final class SearchResultCallback implements Function1 {

    public final int kind;
    public final CustomerSearchActivity activity;

    public SearchResultCallback(CustomerSearchActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (kind) {
            case 0:
                return CustomerSearchActivity.handleLocation(activity, (Location) obj);
            case 1:
                return CustomerSearchActivity.openShop(activity, (SearchShopGroup) obj);
            default:
                return CustomerSearchActivity.showProductSheet(activity, (ProductResult) obj);
        }
    }
}
