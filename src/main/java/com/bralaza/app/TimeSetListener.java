/*
 * Forwards a time picker's chosen hour and minute, with the picker and the target text field, to
 * EditShopActivity for kind 0 or ShopSetupWizardActivity for any other kind. This lets both
 * screens share one listener class.
 */
package com.bralaza.app;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.google.android.material.textfield.TextInputEditText;

public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {

    public final int kind;
    public final TextInputEditText field;

    public TimeSetListener(TextInputEditText field, int kind) {
        this.kind = kind;
        this.field = field;
    }

    @Override
    public final void onTimeSet(TimePicker view, int hour, int minute) {
        switch (kind) {
            case 0:
                EditShopActivity.forwardTimeSet(field, view, hour, minute);
                return;
            default:
                ShopSetupWizardActivity.onTimeSet(field, view, hour, minute);
                return;
        }
    }
}
