package com.bralaza.app;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.jvm.functions.Function1;

// Kind 0 reports to CustomerRequestsActivity, any other kind to OrderDetailActivity.
public final class RequestConfirmCallback implements Function1 {

    public final int kind;
    /**
     * The host is cast to CustomerRequestsActivity or OrderDetailActivity depending on kind, so it
     * must match the kind that is passed.
     */
    public final AppCompatActivity host;
    public final int minutes;
    public final ShopRequest request;

    public RequestConfirmCallback(AppCompatActivity host, int minutes, ShopRequest request, int kind) {
        this.kind = kind;
        this.host = host;
        this.minutes = minutes;
        this.request = request;
    }

    @Override
    public final Object invoke(Object obj) {
        // Both paths receive the same minutes and request. Only the receiving screen differs, and
        // any kind other than 0 goes to OrderDetailActivity.
        switch (kind) {
            case 0: {
                Void ref = (Void) obj;
                return CustomerRequestsActivity.onExtensionRequestSent(
                        (CustomerRequestsActivity) host, minutes, request, ref);
            }
            default: {
                Void ref = (Void) obj;
                return OrderDetailActivity.onExtensionSentSuccess(
                        (OrderDetailActivity) host, minutes, request, ref);
            }
        }
    }
}
