/*
 * Attaches one search term string to a clickable view. Kind 0 treats the term as a category
 * through selectCategory, and any other kind treats it as a history entry through onHistoryClick,
 * both on CustomerSearchActivity with the clicked view.
 */
package com.bralaza.app;

import android.view.View;

public final class SearchTermClickListener implements View.OnClickListener {

    public final int kind;
    public final CustomerSearchActivity activity;
    public final String term;

    public SearchTermClickListener(CustomerSearchActivity activity, String term, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.term = term;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                CustomerSearchActivity.selectCategory(activity, term, v);
                return;
            }
            default: {
                CustomerSearchActivity.onHistoryClick(activity, term, v);
                return;
            }
        }
    }
}
