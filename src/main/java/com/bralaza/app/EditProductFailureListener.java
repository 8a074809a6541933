package com.bralaza.app;

import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.database.DatabaseReference;

public final class EditProductFailureListener implements OnFailureListener {

    public final EditProductActivity activity;
    public final String category;
    public final double price;
    public final int stock;
    public final String name;
    public final String unit;
    public final int discount;
    public final DatabaseReference databaseRef;
    public final MaterialButton button;

    /**
     * This follows the same mixed order as EditProductImageCallback, with category placed before
     * name and unit.
     */
    public EditProductFailureListener(double price, int stock, int discount, MaterialButton button,
                                      DatabaseReference databaseRef, EditProductActivity activity,
                                      String category, String name, String unit) {
        this.price = price;
        this.stock = stock;
        this.discount = discount;
        this.button = button;
        this.databaseRef = databaseRef;
        this.activity = activity;
        this.category = category;
        this.name = name;
        this.unit = unit;
    }

    /**
     * On an upload failure the form values still reach the handler. That lets it keep the edit
     * without the new image.
     */
    @Override
    public final void onFailure(Exception e) {
        Toast.makeText(activity, activity.getString(R.string.error_generic,
                e.getMessage() != null ? e.getMessage() : ""), Toast.LENGTH_LONG).show();
        activity.applyUpdate(name, price, stock, unit, category, discount, databaseRef, button,
                activity.getExistingImageUrl());
    }
}
