/*
 * One Function1 class does two unrelated jobs, told apart by which constructor built it. Four
 * untyped slots plus a label hold the captured values. invoke casts each slot back to the type its
 * mode stored there, then calls the target's static handler and returns its result.
 */
package com.bralaza.app;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import kotlin.jvm.functions.Function1;

// Mode 0 forwards a completed request action to RequestActionBottomSheet,
// mode 1 forwards a staff snapshot to StaffScanActivity.
public final class SheetActionCallback implements Function1 {

    public final String label;
    /**
     * Mode 0 stores shopId, shopRequestId, amount and sheet in first to fourth; mode 1 stores the
     * activity, progress bar, text view and database.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final int mode;

    /**
     * amount is a boxed Long and is stored and passed on without unboxing.
     */
    public SheetActionCallback(String label, Long amount,
                               RequestActionBottomSheet sheet, String shopId,
                               String shopRequestId) {
        this.mode = 0;
        this.label = label;
        this.first = shopId;
        this.second = shopRequestId;
        this.third = amount;
        this.fourth = sheet;
    }

    public SheetActionCallback(StaffScanActivity staffActivity, ProgressBar progressBar,
                               TextView issuedText, FirebaseDatabase database, String label) {
        this.mode = 1;
        this.first = staffActivity;
        this.second = progressBar;
        this.third = issuedText;
        this.fourth = database;
        this.label = label;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (mode) {
            case 1: {
                DataSnapshot snapshot = (DataSnapshot) obj;
                return StaffScanActivity.handleStaffSnapshot((StaffScanActivity) first,
                        (ProgressBar) second, (TextView) third,
                        (FirebaseDatabase) fourth, label, snapshot);
            }
            // Any mode other than 1 is handled as mode 0. The slots come back out in the same
            // order the first constructor took them.
            default: {
                Void ref = (Void) obj;
                return RequestActionBottomSheet.submitAction(label, (Long) third,
                        (RequestActionBottomSheet) fourth, (String) first, (String) second, ref);
            }
        }
    }
}
