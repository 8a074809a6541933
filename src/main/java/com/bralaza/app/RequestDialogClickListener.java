/*
 * Lets one DialogInterface.OnClickListener class serve four dialogs about a single ShopRequest.
 * The kind picks the CustomerRequestsActivity handler, which receives the activity, the request,
 * the dialog and which.
 */
package com.bralaza.app;

import android.content.DialogInterface;

// Routes dialog button clicks to CustomerRequestsActivity, selected by kind.
public final class RequestDialogClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final CustomerRequestsActivity activity;
    public final ShopRequest request;

    public RequestDialogClickListener(CustomerRequestsActivity activity, ShopRequest request, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.request = request;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                CustomerRequestsActivity.onReplaceCartConfirmed(activity, request, dialog, which);
                return;
            case 1:
                CustomerRequestsActivity.onAcceptedOrderOptionChosen(activity, request, dialog, which);
                return;
            case 2:
                CustomerRequestsActivity.onCancelConfirmed(activity, request, dialog, which);
                return;
            default:
                CustomerRequestsActivity.onExtensionOptionChosen(activity, request, dialog, which);
                return;
        }
    }
}
