/*
 * Acts as the completion step of a request cancellation in CustomerRequestsActivity. invoke casts
 * its argument to Void, adds the activity to the captured values, and returns whatever
 * onCancelSucceeded returns.
 */
package com.bralaza.app;

import kotlin.jvm.functions.Function1;

/**
 * Passes withinWindow, uid and request it holds to the cancel-success handler once the write
 * completes.
 */
public final class RequestJoinCallback implements Function1 {

    public final CustomerRequestsActivity activity;
    /**
     * This flag is forwarded untouched and is never read by this class.
     */
    public final boolean withinWindow;
    public final String uid;
    public final ShopRequest request;

    public RequestJoinCallback(CustomerRequestsActivity activity, boolean withinWindow,
                                 String uid, ShopRequest request) {
        this.activity = activity;
        this.withinWindow = withinWindow;
        this.uid = uid;
        this.request = request;
    }

    @Override
    public final Object invoke(Object obj) {
        Void ref = (Void) obj;
        return CustomerRequestsActivity.onCancelSucceeded(activity, withinWindow, uid, request, ref);
    }
}
