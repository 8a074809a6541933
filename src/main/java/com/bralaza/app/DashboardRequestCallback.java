/*
 * Forwards a ShopRequest to ShopOwnerDashboardActivity: kind 0 reports an updated request and any
 * other kind opens request management. The handler's return value becomes invoke's result.
 */
package com.bralaza.app;

import kotlin.jvm.functions.Function1;

public final class DashboardRequestCallback implements Function1 {

    public final int kind;
    public final ShopOwnerDashboardActivity activity;

    public DashboardRequestCallback(ShopOwnerDashboardActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (kind) {
            case 0:
                return ShopOwnerDashboardActivity.onRequestUpdated(activity, (ShopRequest) obj);
            default:
                return ShopOwnerDashboardActivity.onManageRequest(activity, (ShopRequest) obj);
        }
    }
}
