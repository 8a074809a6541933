/*
 * Captures the shop id, product id, price and name of a product being saved. When invoked with the
 * write's result, it hands them and the activity to AddProductActivity.onProductSaved and returns
 * that result.
 */
package com.bralaza.app;

import kotlin.jvm.functions.Function1;

public final class AddProductSaveCallback implements Function1 {

    public final String shopId;
    public final String productId;
    public final double price;
    public final String name;
    public final AddProductActivity activity;

    public AddProductSaveCallback(String shopId, String productId, double price,
                                  String name, AddProductActivity activity) {
        this.shopId = shopId;
        this.productId = productId;
        this.price = price;
        this.name = name;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument is cast to Void, so only null or a Void instance passes; it is forwarded
        // unchanged.
        Void ref = (Void) obj;
        return AddProductActivity.onProductSaved(shopId, productId, price, name, activity, ref);
    }
}
