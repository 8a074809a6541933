/*
 * Lets many Tasks across the app share one OnSuccessListener class. Each instance pairs a kind
 * with a Function1. onSuccess casts that function to the concrete callback type its kind expects.
 * It then passes the function, with the success result, to a static handler on the owning screen
 * or manager, which invokes the callback itself.
 */
package com.bralaza.app;

import com.google.android.gms.tasks.OnSuccessListener;

import kotlin.jvm.functions.Function1;

// Shared success listener: kind selects which static handler receives the wrapped callback.
public final class SuccessDispatcher implements OnSuccessListener {

    /**
     * Kinds 0 to 28 select a specific handler, and every other value falls to the BralaZaApp cart
     * handler. The kind must agree with the function's concrete class or the cast throws
     * ClassCastException.
     */
    public final int kind;
    /**
     * Typed as plain Function1 so one field can hold any of the callback types cast below.
     */
    public final Function1 function;

    public SuccessDispatcher(int kind, Function1 function) {
        this.kind = kind;
        this.function = function;
    }

    /**
     * Despite its name, this parameter is whatever the Task produced; it is passed on uncast, and
     * each handler interprets it.
     */
    @Override
    public final void onSuccess(Object snapshot) {
        switch (kind) {
            case 0:
                AddProductActivity.invokeSaveCallback((ProductImageCallback) function, snapshot);
                return;
            case 1:
                // Kinds 0 and 1 both serve AddProductActivity: 0 takes a ProductImageCallback and
                // 1 an AddProductSaveCallback.
                AddProductActivity.invokeSavedCallback((AddProductSaveCallback) function, snapshot);
                return;
            case 2:
                AddShopActivity.invokeCallback((ShopFormCallback) function, snapshot);
                return;
            case 3:
                AuthActivity.invokeAuthCallback((AuthCallback) function, snapshot);
                return;
            case 4:
                AuthActivity.invokeRoleSaveCallback((InvokeDispatcher) function, snapshot);
                return;
            // Kinds 3 and 5 take the same AuthCallback type but reach different handlers, so the
            // kind, not the callback type, decides the route.
            case 5:
                AuthActivity.invokeClickHandler((AuthCallback) function, snapshot);
                return;
            case 6:
                BrowseShopsActivity.dispatchSuccess((BrowseShopsCallback) function, snapshot);
                return;
            case 7:
                BulkVoiceAddActivity.invokeSaveCallback((BoundLambda) function, snapshot);
                return;
            case 8:
                CartActivity.invokeListener((ForwardingCallback) function, snapshot);
                return;
            case 9:
                CartManager.notifyCartUpdated((CartSupport.CartCallback) function, snapshot);
                return;
            // Kinds 9, 10 and the default all take CartSupport.CartCallback and differ only in the
            // handler.
            case 10:
                CartManager.notifyCartRefreshed((CartSupport.CartCallback) function, snapshot);
                return;
            case 11:
                CustomerHomeActivity.invokeNotifBadgeCallback((TextViewBinder) function, snapshot);
                return;
            case 12:
                CustomerHomeActivity.invokeOrderBadgeCallback((TextViewBinder) function, snapshot);
                return;
            case 13:
                CustomerRequestsActivity.invokeLoadCallback((RequestsResultDispatcher) function, snapshot);
                return;
            case 14:
                CustomerRequestsActivity.invokeExtensionCallback((RequestConfirmCallback) function, snapshot);
                return;
            case 15:
                CustomerRequestsActivity.invokeCancelCallback((RequestJoinCallback) function, snapshot);
                return;
            case 16:
                CustomerSearchActivity.invokeCallback((SearchResultCallback) function, snapshot);
                return;
            case 17:
                EditProductActivity.invokeUploadSuccess((EditProductImageCallback) function, snapshot);
                return;
            case 18:
                EditProductActivity.invokeUpdateSuccess((ShopFormCallback) function, snapshot);
                return;
            case 19:
                EditShopActivity.invokeLoadSuccess((EditShopCallback) function, snapshot);
                return;
            case 20:
                EditShopActivity.invokeLoadCallback((EditShopCallback) function, snapshot);
                return;
            // Kinds 19 to 22 come in pairs: 19 and 20 both take EditShopCallback, and 21 and 22
            // both take EditShopSaveCallback.
            case 21:
                EditShopActivity.invokeIsOpenCallback((EditShopSaveCallback) function, snapshot);
                return;
            case 22:
                EditShopActivity.invokeToggleCallback((EditShopSaveCallback) function, snapshot);
                return;
            case 23:
                ExpiryNotificationWorker.invokeWithResult((ResultDispatcher) function, snapshot);
                return;
            case 24:
                FcmPushSender.handleFcmResult((FlowDispatcher) function, snapshot);
                return;
            case 25:
                FollowManager.forwardNotify((InvokeDispatcher) function, snapshot);
                return;
            case 26:
                FollowManager.forwardFollowerCount((ValueCallback) function, snapshot);
                return;
            case 27:
                FollowManager.forwardFollowing((ValueCallback) function, snapshot);
                return;
            case 28:
                FollowManager.forwardToggle((ResultDispatcher) function, snapshot);
                return;
            // Every kind above 28, and any negative kind, lands here.
            default:
                BralaZaApp.handleAppCartResult((CartSupport.CartCallback) function, snapshot);
                return;
        }
    }
}
