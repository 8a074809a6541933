/*
 * Holds a single CustomerSearchActivity reference and has no behaviour of its own.
 */
package com.bralaza.app;

public final class SearchActivityHolder {

    public final CustomerSearchActivity activity;

    public SearchActivityHolder(CustomerSearchActivity activity) {
        this.activity = activity;
    }
}
