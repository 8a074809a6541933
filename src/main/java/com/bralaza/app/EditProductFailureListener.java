package com.bralaza.app;

import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.database.DatabaseReference;

public final class EditProductFailureListener implements OnFailureListener {

    public final EditProductActivity activity;
    public final String productId;
    public final double price;
    public final int stock;
    public final String name;
    public final String description;
    public final int status;
    public final DatabaseReference databaseRef;
    public final MaterialButton button;

    /**
     * This follows the same mixed order as EditProductImageCallback, with productId placed before
     * name and description.
     */
    public EditProductFailureListener(double price, int stock, int status, MaterialButton button,
                                      DatabaseReference databaseRef, EditProductActivity activity,
                                      String productId, String name, String description) {
        this.price = price;
        this.stock = stock;
        this.status = status;
        this.button = button;
        this.databaseRef = databaseRef;
        this.activity = activity;
        this.productId = productId;
        this.name = name;
        this.description = description;
    }

    /**
     * On an upload failure the form values still reach the handler. That lets it keep the edit
     * without the new image.
     */
    @Override
    public final void onFailure(Exception e) {
        // As the activity's own lambda: productId holds the category, description the unit and
        // status the discount.
        Toast.makeText(activity, activity.getString(R.string.error_generic,
                e.getMessage() != null ? e.getMessage() : ""), Toast.LENGTH_LONG).show();
        activity.applyUpdate(name, price, stock, description, productId, status, databaseRef, button,
                activity.getExistingImageUrl());
    }
}
