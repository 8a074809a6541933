/*
 * Carries every value AddProductActivity needs to finish saving a product after its image upload.
 * invoke casts the result to Uri and hands it, with all eleven captured values, to
 * AddProductActivity.onImageUploaded. It then returns that call's result unchanged.
 */
package com.bralaza.app;

import android.net.Uri;

import com.google.android.material.button.MaterialButton;
import com.google.firebase.database.DatabaseReference;

import kotlin.jvm.functions.Function1;

public final class ProductImageCallback implements Function1 {

    public final String name;
    public final double price;
    public final int stock;
    public final String category;
    public final String description;
    /**
     * Stored as an int and passed through without being read here; onImageUploaded decides what it
     * means.
     */
    public final int status;
    public final DatabaseReference databaseRef;
    public final String shopId;
    public final String productId;
    public final AddProductActivity activity;
    public final MaterialButton button;

    /**
     * The parameter order matches onImageUploaded's first eleven arguments, so each value passes
     * through in the same position.
     */
    public ProductImageCallback(String name, double price, int stock, String category,
                                String description, int status, DatabaseReference databaseRef,
                                String shopId, String productId, AddProductActivity activity,
                                MaterialButton button) {
        this.name = name;
        this.price = price;
        this.stock = stock;
        this.category = category;
        this.description = description;
        this.status = status;
        this.databaseRef = databaseRef;
        this.shopId = shopId;
        this.productId = productId;
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final Object invoke(Object obj) {
        Uri uri = (Uri) obj;
        return AddProductActivity.onImageUploaded(name, price, stock, category, description,
                status, databaseRef, shopId, productId, activity, button, uri);
    }
}
