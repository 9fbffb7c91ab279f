// Stand-in for Google Play Billing, written for this project: no registry here serves the real library.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public @interface SkuType {
        String INAPP = "inapp";
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return PlayStore.connected.contains(this);
    }

    public void endConnection() {
        PlayStore.connected.remove(this);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        if (!PlayStore.available) {
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is unavailable"));
            return;
        }
        PlayStore.connected.add(this);
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            if (PlayStore.catalogue.containsKey(sku))
                found.add(PlayStore.catalogue.get(sku));
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            if (PlayStore.catalogue.containsKey(product.productId))
                found.add(new ProductDetails(PlayStore.catalogue.get(product.productId)));
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>(PlayStore.owned.values()));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        queryPurchasesAsync((QueryPurchasesParams) null, responseListener);
    }

    /** Unpaid unless a test made the store pay: then the device owns a new purchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productId;
        Purchase owned = PlayStore.owned.get(productId);
        List<Purchase> purchases = null;
        BillingResult result;
        if (productId == null || !PlayStore.catalogue.containsKey(productId)) {
            result = new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Item unavailable: " + productId);
        } else if (owned != null) {
            result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned: " + productId);
            purchases = Collections.singletonList(owned);
        } else if (!PlayStore.paying) {
            result = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled");
        } else {
            Purchase purchase = new Purchase(productId);
            PlayStore.owned.put(productId, purchase);
            result = new BillingResult(BillingResponseCode.OK, "");
            purchases = Collections.singletonList(purchase);
        }
        listener.onPurchasesUpdated(result, purchases);
        return result;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.purchaseToken;
        boolean consumed = PlayStore.owned.values().removeIf(purchase -> purchase.getPurchaseToken().equals(token));
        responseListener.onConsumeResponse(consumed ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"), token);
    }
}
