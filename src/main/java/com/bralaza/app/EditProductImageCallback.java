/*
 * Holds the edited product's form values, its database reference and the save button while an
 * image upload runs. When invoked with the uploaded image's Uri, it calls
 * EditProductActivity.applyUpdate with those values and the Uri's string form as the image URL.
 */
package com.bralaza.app;

import android.net.Uri;

import com.google.android.material.button.MaterialButton;
import com.google.firebase.database.DatabaseReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class EditProductImageCallback implements Function1 {

    public final String name;
    public final double price;
    public final int stock;
    public final String category;
    public final String unit;
    public final int discount;
    public final DatabaseReference databaseRef;
    public final EditProductActivity activity;
    public final MaterialButton button;

    /**
     * The argument order is price, stock, discount, button, reference, activity, then name,
     * category and unit last, so callers must match it by position.
     */
    public EditProductImageCallback(double price, int stock, int discount, MaterialButton button,
                                    DatabaseReference databaseRef, EditProductActivity activity,
                                    String name, String category, String unit) {
        this.price = price;
        this.stock = stock;
        this.discount = discount;
        this.button = button;
        this.databaseRef = databaseRef;
        this.activity = activity;
        this.name = name;
        this.category = category;
        this.unit = unit;
    }

    @Override
    public final Object invoke(Object obj) {
        Uri uri = (Uri) obj;
        activity.applyUpdate(name, price, stock, unit, category, discount, databaseRef, button,
                uri.toString());
        // Returns Unit.INSTANCE, the Kotlin no-value result that Function1 needs.
        return Unit.INSTANCE;
    }
}
