/*
 * Click listener for two buttons of RequestActionBottomSheet, each carrying a text. onClick calls
 * onPrimaryClick for kind 0 or onSecondaryClick for kind 1 on
 * RequestActionBottomSheet$onCreateView$2, passing the sheet, the text and the view.
 */
package com.bralaza.app;

import android.view.View;

// Kind 0 and kind 1 are told apart by the constructor's argument order.
public final class SheetButtonClickListener implements View.OnClickListener {

    public final int kind;
    public final RequestActionBottomSheet sheet;
    public final String text;

    public SheetButtonClickListener(RequestActionBottomSheet sheet, String text) {
        this.kind = 0;
        this.sheet = sheet;
        this.text = text;
    }

    public SheetButtonClickListener(String text, RequestActionBottomSheet sheet) {
        this.kind = 1;
        this.text = text;
        this.sheet = sheet;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 1: {
                RequestActionBottomSheet$onCreateView$2.onSecondaryClick(sheet, text, v);
                return;
            }
            // Only the two constructors set kind, to 0 or 1, so this branch always means kind 0.
            default:
                RequestActionBottomSheet$onCreateView$2.onPrimaryClick(sheet, text, v);
                return;
        }
    }
}
