/*
 * Routes five CustomerSearchActivity click targets to static handlers chosen by kind: 0 sorts by
 * price, 1 runs the search, 2 opens the cart, 3 sorts by distance, and any other value sorts by
 * name.
 */
package com.bralaza.app;

import android.view.View;

public final class SearchClickListener implements View.OnClickListener {

    public final int kind;
    public final CustomerSearchActivity activity;

    public SearchClickListener(CustomerSearchActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                CustomerSearchActivity.sortByPrice(activity, v);
                return;
            case 1:
                CustomerSearchActivity.onSearchClick(activity, v);
                return;
            case 2:
                CustomerSearchActivity.openCart(activity, v);
                return;
            case 3:
                CustomerSearchActivity.sortByDistance(activity, v);
                return;
            // Kind 4 has no case of its own; it and every value above 3 reach sortByName.
            default:
                CustomerSearchActivity.sortByName(activity, v);
                return;
        }
    }
}
