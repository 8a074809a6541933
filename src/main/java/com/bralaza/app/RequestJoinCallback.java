package com.bralaza.app;

import kotlin.jvm.functions.Function1;

/**
 * Passes the replace flag, text and request it holds to the cancel-success handler once the write
 * completes.
 */
public final class RequestJoinCallback implements Function1 {

    public final CustomerRequestsActivity activity;
    public final boolean replace;
    public final String text;
    public final ShopRequest request;

    public RequestJoinCallback(CustomerRequestsActivity activity, boolean replace,
                               String text, ShopRequest request) {
        this.activity = activity;
        this.replace = replace;
        this.text = text;
        this.request = request;
    }

    @Override
    public final Object invoke(Object obj) {
        // The completion result has no value, so the Void is forwarded unchanged.
        Void ref = (Void) obj;
        return CustomerRequestsActivity.onCancelSucceeded(activity, replace, text, request, ref);
    }
}
