/*
 * Connects a game-engine host to the Play Billing library. The host calls startSetup or
 * startSetup2 with comma-separated product ids; this builds one BillingClient, connects it, and on
 * success queries product details and then the purchases already owned. Product details are cached
 * in productDetails or skuDetails, chosen by useVersion6, and both the price getters and the
 * purchase flow read from that cache. Each owned or newly bought purchase goes through OnPurchase,
 * which records it and reports success to the host. Consumption is a separate call the host makes
 * with a token. onCreate must run before setup, because the client is built from the stored
 * activity.
 */
package com.telbenex.unityutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reached through the lazily created shared object from instance(). All billing state lives in its
 * fields, so the host must use that one object for setup, queries, purchases and consumption.
 */
public class GGInAppPurchase {

    static final String TAG = "GGInAppPurchase";

    protected Activity mActivity;
    protected InAppUnityContainer unityPlayer;

    /**
     * When true, the ProductDetails/QueryProductDetailsParams API is used; when false, the
     * SkuDetails API is used. This choice applies to the inventory query, the purchase query and
     * the purchase flow. Set it before setup: the purchase flow only reads the map filled under
     * the current choice.
     */
    public Boolean useVersion6 = false;

    final static String PREFS_NAME = "GGInAppPurchasePrefs";

    static final int RC_REQUEST = 10001; // arbitrary number for req code

    protected String appName, base64EncodedPublicKey, verifyUrl;

    /**
     * Keys are every product id to query, and the value is true for a consumable. For example,
     * consumables "a,b" with non-consumables "b" gives a=true and b=false, because non-consumables
     * are written second and overwrite.
     */
    protected Map<String,Boolean> consumablesMap = new HashMap<String,Boolean>();
    protected Map<String,SkuDetails> skuDetails = new HashMap<String,SkuDetails>();
    protected Map<String,ProductDetails> productDetails = new HashMap<String,ProductDetails>();
    /**
     * Keyed by purchase token; OnPurchase fills it with a null verification object.
     */
    protected Map<String,PurchaseDetails> purchases = new HashMap<String,PurchaseDetails>();

    /**
     * Keyed by a purchase's first product id, so a newer purchase of the same id replaces the
     * older one. getPurchaseOriginalJSON and getPurchaseSignature read from it.
     */
    protected Map<String, Purchase> lastPurchases = new HashMap<String,Purchase>();

    // Client used to interact with Google Play Billing
    private BillingClient mBillingClient;

    // Did the connection with Billing service completed successfully?
    private boolean mIsServiceConnected;
    /**
     * Written only after the setup callbacks have run, so while they run it still holds the
     * previous connection's code.
     */
    int mBillingClientResponseCode;

    /**
     * isSetupStarted becomes true as soon as startSetup2 begins. isSetupFinished copies
     * mIsServiceConnected when the setup callback runs. isInventoryAvailable follows the result of
     * the latest details query.
     */
    protected boolean isSetupFinished, isSetupStarted, isInventoryAvailable;

    static boolean isVerifyActive;

    static final String TEST_PURCHASE = "android.test.purchased";

    /**
     * Inner, non-static class, so each instance is bound to the enclosing GGInAppPurchase.
     */
    public class PurchaseDetails {

        public Purchase purchase;
        public Object verifySignature;

        public PurchaseDetails(Purchase purch, Object verify){
            this.purchase = purch;
            this.verifySignature = verify;
        }

    }

    private static GGInAppPurchase instance;

    /**
     * Creates the object on the first call and returns the same one after that. It starts with no
     * activity or container until onCreate supplies them.
     */
    public static GGInAppPurchase instance(){
        if(instance == null)
            instance = new GGInAppPurchase();
        return instance;
    }

    public Activity getActivity(){
        // Falls back to the container's activity when onCreate was given null, which requires
        // unityPlayer to be set.
        return mActivity == null ? unityPlayer.getActivity() : mActivity;
    }

    public void onCreate(Activity activity, InAppUnityContainer unityContainer){
        mActivity = activity;
        unityPlayer = unityContainer;
    }

    public void onDestroy(){
        Log.d(TAG, "Destroying the manager.");
        // The connection is ended and the field cleared only when the client is ready. A client
        // that is not ready is kept, and a later startSetup2 reuses it instead of building a new
        // one.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    public boolean onActivityResult(int requestCode, int responseCode, Intent data) {
        // Returns false for every request; purchase results arrive through
        // mPurchasesUpdatedListener instead.
        return false;
    }

    /**
     * Returns the formatted price of an item.
     */
    public String getFormatedPrice(String sku){
        // Prefers the one-time offer price from the ProductDetails cache, then the SkuDetails
        // price. It returns "" when the id is unknown, when details have not been loaded yet, or
        // when the ProductDetails has no one-time offer and no SkuDetails exists.
        if(productDetails.containsKey(sku)) {
            ProductDetails item = productDetails.get(sku);
            if(item != null){
                ProductDetails.OneTimePurchaseOfferDetails offerDetails = item.getOneTimePurchaseOfferDetails();
                if(offerDetails != null)
                return offerDetails.getFormattedPrice();
            }
        }

        if(skuDetails.containsKey(sku)) {
            SkuDetails item = skuDetails.get(sku);
            if(item != null)
            return item.getPrice();
        }
        return "";
    }

    /**
     * Adds ids without clearing the map, unlike startSetup2. It does not query, so the new ids get
     * details only at the next queryInventory. An id listed in both strings ends as
     * non-consumable.
     */
    public void updateProductList(String consumablesString, String nonConsumablesString){
        if(consumablesString != null && !consumablesString.isEmpty()){
            String[] consumables = consumablesString.split(",");
            for (String consumable : consumables) {
                if(consumable != null && !consumable.isEmpty())
                    consumablesMap.put(consumable, true);
            }
        }
        if(nonConsumablesString != null && !nonConsumablesString.isEmpty()){
            String[] nonConsumables = nonConsumablesString.split(",");
            for (String consumable : nonConsumables) {
                if(consumable != null && !consumable.isEmpty())
                    consumablesMap.put(consumable, false);
            }
        }
    }

    /**
     * Same lookup order as getFormatedPrice; it returns an ISO currency code such as "EUR", or "".
     */
    public String getPriceCurrencyCode(String sku){
        if(productDetails.containsKey(sku)) {
            ProductDetails item = productDetails.get(sku);
            if(item != null){
                ProductDetails.OneTimePurchaseOfferDetails offerDetails = item.getOneTimePurchaseOfferDetails();
                if(offerDetails != null)
                    return offerDetails.getPriceCurrencyCode();
            }
        }

        if(skuDetails.containsKey(sku)) {
            SkuDetails item = skuDetails.get(sku);
            if(item != null)
                return item.getPriceCurrencyCode();
        }
        return "";
    }

    /**
     * Price in millionths of the currency unit, as text: a price of 0.99 gives "990000". It
     * returns "" when no details are cached.
     */
    public String getPriceAmountMicros(String sku){
        if(productDetails.containsKey(sku)) {
            ProductDetails item = productDetails.get(sku);
            if(item != null){
                ProductDetails.OneTimePurchaseOfferDetails offerDetails = item.getOneTimePurchaseOfferDetails();
                if(offerDetails != null)
                    return Long.toString(offerDetails.getPriceAmountMicros());
            }
        }

        if(skuDetails.containsKey(sku)) {
            SkuDetails item = skuDetails.get(sku);
            if(item != null)
                return Long.toString(item.getPriceAmountMicros());
        }
        return "";
    }

    /**
     * Reads the purchase most recently recorded by OnPurchase for this first product id; "" if
     * none.
     */
    public String getPurchaseOriginalJSON(String sku){
        if(lastPurchases.containsKey(sku)) {
            Purchase item = lastPurchases.get(sku);
            if(item != null)
                return item.getOriginalJson();
        }
        return "";
    }

    public String getPurchaseSignature(String sku){
        if(lastPurchases.containsKey(sku)) {
            Purchase item = lastPurchases.get(sku);
            if(item != null)
                return item.getSignature();
        }
        return "";
    }

    public void startSetup(String base64EncodedPublicKey, String appName, String verifyUrl, String consumableSkus, boolean enable)
    {
        // Same as startSetup2 with no non-consumable ids.
        startSetup2(base64EncodedPublicKey, appName, verifyUrl, consumableSkus, "", enable);
    }

    public void startSetup2(String base64EncodedPublicKey, String appName, String verifyUrl, String consumableSkus, String nonConsumableSkus, boolean enable)
    {
        this.appName = appName;
        this.base64EncodedPublicKey = base64EncodedPublicKey;
        this.verifyUrl = verifyUrl;
        isSetupStarted = true;

        Log.d(TAG, "Enable: " + enable);

        // The client is built only once per object. A builder failure is caught and only logged,
        // leaving mBillingClient null.
        if(mBillingClient == null) {
            Log.d(TAG, "activity: " + (getActivity() != null) + " - " + (mPurchasesUpdatedListener != null));
            try {
                mBillingClient = BillingClient.newBuilder(getActivity())
                        .setListener(mPurchasesUpdatedListener)
                        .enablePendingPurchases().build();
            }
            catch (Throwable t){
                Log.d(TAG, "exception " + t.toString());
            }
        }

        Log.d(TAG, "mBillingClient -> " + (mBillingClient != null));

        // consumableSkus must be non-null. The map is cleared first so ids from an earlier setup
        // are dropped. Empty segments are skipped, so "coins,,gems" yields two ids.
        String[] consumables = consumableSkus.split(",");
        consumablesMap.clear();
        for (String consumable : consumables) {
            if(consumable != null && !consumable.isEmpty())
                consumablesMap.put(consumable, true);
        }

        if(nonConsumableSkus != null && !nonConsumableSkus.isEmpty()){
            String[] nonConsumables = nonConsumableSkus.split(",");
            for (String consumable : nonConsumables) {
                if(consumable != null && !consumable.isEmpty())
                    consumablesMap.put(consumable, false);
            }
        }

        // The first runnable runs only on an OK setup code, after mIsServiceConnected was set
        // true. The second runs on any other code and leaves that flag as it was, which is false
        // on a first connection, so the host normally receives setupFinished "Failed".
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                GGInAppPurchase.this.isSetupFinished = mIsServiceConnected;

                Log.d(TAG, "Setup Complete " + (GGInAppPurchase.this.isSetupFinished ? "Success" : "Error"));

                if ( GGInAppPurchase.this.isSetupFinished) {
                    SendSetupFinished(true);
                } else {
                    SendSetupFinished(false);
                }

                // We can now query Google Play for SKU details and purchases data.
                // (User could have bought an item outside the app)

                Log.d(TAG, "Setup successful. Querying inventory.");
                // The inventory is queried only after a successful connection, and only after the
                // setupFinished message, so the host sees the setup result before
                // queryInventoryFinished.
                if(isSetupFinished)
                    queryInventory();

            }
        }, new Runnable() {
            @Override
            public void run() {
                GGInAppPurchase.this.isSetupFinished = mIsServiceConnected;

                Log.d(TAG, "Setup Complete " + (GGInAppPurchase.this.isSetupFinished ? "Success" : "Error"));

                if ( GGInAppPurchase.this.isSetupFinished) {
                    SendSetupFinished(true);
                } else {
                    SendSetupFinished(false);
                }

                // We can now query Google Play for SKU details and purchases data.
                // (User could have bought an item outside the app)

                if(isSetupFinished)
                    queryInventory();
            }
        });
    }

    /**
     * Requires mBillingClient to be non-null. The listener may fire again later: a disconnect only
     * clears mIsServiceConnected, and it does not notify the host.
     */
    public void startServiceConnection(final Runnable executeOnSuccess, final Runnable executeOnFail) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                Log.d(TAG, "Setup finished. Response code: " + responseCode);

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else {
                    if (executeOnFail != null) {
                        executeOnFail.run();
                    }
                }
                // Recorded after the chosen runnable has finished.
                mBillingClientResponseCode = responseCode;
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsServiceConnected = false;
            }
        });
    }

    private void executeServiceRequest(Runnable runnable) {
        // Runs the request immediately when connected. Otherwise it reconnects once and runs the
        // request only if that reconnection returns OK; on any other code nothing is run and the
        // host is not told.
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable, null);
        }
    }

    public boolean isSetupFinished() {
        return isSetupFinished;
    }


    public boolean isSetupStarted() {
        return isSetupStarted;
    }

    public boolean isInventoryAvailable(){
        return isInventoryAvailable;
    }

    public void queryInventory() {

        // Posts to the activity's main looper so that the query starts on the main thread.
        // Anything thrown by doQueryInventory is swallowed, and no message reaches the host in
        // that case.
        new Handler(getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                try {
                    doQueryInventory();
                }catch (Throwable t){

                }

            }
        });
    }

    public void querySkuDetailsAsync(@BillingClient.SkuType final String itemType, final List<String> skuList,
                                             final SkuDetailsResponseListener listener) {
        // Waits for a live connection through executeServiceRequest, then passes the library's
        // answer unchanged to the caller's listener.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                                listener.onSkuDetailsResponse(result, skuDetailsList);
                            }
                        });
            }
        });
    }

    public void querySkuDetailsAsyncVersion6(@BillingClient.ProductType final String itemType, final List<String> skuList,
                                     final ProductDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {


                // Builds one product entry per id, all of the same product type, in the order of
                // skuList.
                List<QueryProductDetailsParams.Product> products = new ArrayList <>();

                for (String productId : skuList) {
                    products.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(itemType)
                            .build());
                }

                // Query the product details
                QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();

                mBillingClient.queryProductDetailsAsync(
                        queryParams,
                        new ProductDetailsResponseListener() {
                            public void onProductDetailsResponse(BillingResult billingResult,
                                                                 List<ProductDetails> productDetailsList) {
                                listener.onProductDetailsResponse(billingResult, productDetailsList);
                            }
                        });
            }
        });
    }

    /**
     * Callback that notifies when a new purchase is represented
     * by the PurchasesUpdated Listener.
     */
    PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
        // Any non-OK code counts as canceled. With no purchases, cancel-like codes send
        // purchaseCanceled with an empty token, and everything else sends purchaseUnknownError,
        // including an OK code with an empty list. With purchases, each one is either classified
        // by the code or handed to OnPurchase. For example, ITEM_ALREADY_OWNED with an empty list
        // still becomes an unknown error.
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            boolean canceled = billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK;

            if(purchases == null || purchases.size() == 0) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED
                        || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE
                        || billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                    Log.d(TAG, "Purchase Canceled");
                    SendPurchaseCanceled(null);
                } else
                    SendPurchaseUnknownError(null);
            }

            else{
                for (Purchase purchase : purchases) {
                    if(canceled) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED
                                || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE
                                || billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                            Log.d(TAG, "Purchase Canceled");
                            SendPurchaseCanceled(purchase);
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                            SendPurchaseAlreadyOwned(purchase);
                        } else
                            SendPurchaseUnknownError(purchase);

                        Log.d(TAG, "Result " + billingResult.getDebugMessage());
                    }
                    else {
                        OnPurchase(purchase);
                    }
                }
            }
        }
    };

    /**
     * Set true by doQueryInventory and cleared at the start of either details listener.
     */
    private boolean queryInventoryInProgress = false;

    ProductDetailsResponseListener mGotProductDetailsListener = new ProductDetailsResponseListener() {

        @Override
        public void onProductDetailsResponse(BillingResult result, List<ProductDetails> list) {
            Log.i(TAG, "Get result " + result);
            Log.i(TAG, "Product details list size " + list.size());
            for(ProductDetails details : list){
                Log.i(TAG, "Details " + details.getProductId());
                Log.i(TAG, "Details " + details.getOneTimePurchaseOfferDetails().getFormattedPrice());
            }

            // Cleared before the result is checked, so it is reset on failure too.
            queryInventoryInProgress = false;

            Log.d(TAG, "Query inventory v6 finished.");
            // Is it a failure?
            if (!(result.getResponseCode() == BillingClient.BillingResponseCode.OK)) {
                Log.d(TAG, "MESSAGE: " + result.getDebugMessage());
                isInventoryAvailable = false;
                SendQueryInventoryFinished(false);
                return;
            }

            // Only ids present in consumablesMap are cached, and returned details for any other id
            // are ignored. Ids missing from the reply keep any entry cached by an earlier query,
            // because the map is never cleared.
            Iterator<String> iterator = consumablesMap.keySet().iterator();
            while(iterator.hasNext()){
                String key = iterator.next();
                Log.d(TAG, "Adding detais v6 for product Id " + key);
                ProductDetails details = getProductDetails(list, key);
                if(details != null) {
                    Log.d(TAG, "ADDED product Id " + key);
                    productDetails.put(key, details);
                }
            }

            // The owned purchases are queried only after a successful details query, so purchase
            // messages reach the host after queryInventoryFinished "Success".
            isInventoryAvailable = true;
            SendQueryInventoryFinished(true);
            queryPurchases();
        }
    };

    SkuDetailsResponseListener mGotInventoryListener = new SkuDetailsResponseListener() {

        @Override
        public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
            // Mirrors the ProductDetails listener above, but fills skuDetails for the older API.
            queryInventoryInProgress = false;

            Log.d(TAG, "Query inventory finished.");
            // Is it a failure?
            if (!(result.getResponseCode() == BillingClient.BillingResponseCode.OK)) {
                Log.d(TAG, "MESSAGE: " + result.getDebugMessage());
                isInventoryAvailable = false;
                SendQueryInventoryFinished(false);
                return;
            }

            Iterator<String> iterator = consumablesMap.keySet().iterator();
            while(iterator.hasNext()){
                String key = iterator.next();
                Log.d(TAG, "Adding detais for product Id " + key);
                SkuDetails details = getSkuDetails(list, key);
                if(details != null) {
                    Log.d(TAG, "ADDED product Id " + key);
                    skuDetails.put(key, details);
                }
            }

            isInventoryAvailable = true;
            SendQueryInventoryFinished(true);
            queryPurchases();
        }
    };

    public void consumePurchaseWithToken(String purchaseToken){
        // Entry point for the host to consume by token; the outcome arrives as
        // purchaseConsumeSuccess or purchaseConsumeFailed carrying the token.
        consumeAsyncWithToken(purchaseToken);
    }

    public void queryPurchases() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Both branches ask only for in-app purchases; they differ only in the API used to
                // name the product type.
                if(useVersion6) {
                    mBillingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                            new PurchasesResponseListener() {
                                public void onQueryPurchasesResponse(BillingResult billingResult,
                                                                     List<Purchase> purchases) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        Log.i(TAG, "Skipped subscription purchases query since they are not supported");
                                    } else {
                                        Log.w(TAG, "queryPurchases() got an error response code: "
                                                + billingResult.getResponseCode());
                                    }
                                    // The result is forwarded whatever its code;
                                    // onQueryPurchasesFinished does the filtering.
                                    onQueryPurchasesFinished(billingResult, purchases);
                                }
                            });
                } else {
                    mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                        public void onQueryPurchasesResponse(BillingResult billingResult,
                                                             List<Purchase> purchases) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                Log.i(TAG, "Skipped subscription purchases query since they are not supported");
                            } else {
                                Log.w(TAG, "queryPurchases() got an error response code: "
                                        + billingResult.getResponseCode());
                            }
                            onQueryPurchasesFinished(billingResult, purchases);
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns the first product id of the purchase, or "" for a null purchase or an empty id list.
     * For a purchase holding several products, only the first one is used anywhere in this class.
     */
    public static String FirstSku(Purchase purchase)
    {
        if(purchase == null)
            return "";

        ArrayList<String> skus = purchase.getSkus();


        if(skus == null || skus.size() == 0)
            return "";
        return skus.get(0);
    }

    private void onQueryPurchasesFinished(BillingResult result, List<Purchase> purchases) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode()
                    + ") was bad - quitting");
            return;
        }

        Log.d(TAG, "Query Purchases was successful.");

        // Every owned purchase goes through OnPurchase, so each unconsumed purchase is reported
        // again as purchaseCompleteJSON on every inventory query. The host must tolerate repeats.
        for (Purchase purchase: purchases) {
            OnPurchase(purchase);
            Log.d(TAG,"Ownes Purchase " + FirstSku(purchase));
        }
        }

    public void doQueryInventory() {
        queryInventoryInProgress = true;

        // Copies the key set, so ids added while the query is in flight are not part of this
        // request.
        final List<String> allSkus = new ArrayList<String>(consumablesMap.keySet());
        if(useVersion6){
            querySkuDetailsAsyncVersion6(BillingClient.ProductType.INAPP, allSkus, mGotProductDetailsListener);
        } else {
            querySkuDetailsAsync(BillingClient.SkuType.INAPP, allSkus, mGotInventoryListener);
        }
    }

    public Activity getContext(){
        return getActivity();
    }

    public void startPurchaseFlow(final String sku){

        // Launches on the main thread; anything thrown by doStartPurchaseFlow is swallowed without
        // a message to the host.
        new Handler(getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                try {
                    doStartPurchaseFlow(sku);
                }catch (Throwable t){

                }

            }
        });
    }

    /**
     * Uses details cached by an earlier inventory query; an id with nothing cached is only logged.
     * The launch result is only logged, and the purchase outcome arrives later through
     * mPurchasesUpdatedListener.
     */
    void initiatePurchaseFlow(final String skuId) {

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                if(useVersion6){
                    Log.d(TAG, "Use version 6");

                    ProductDetails details = productDetails.get(skuId);
                    if(details == null)
                        Log.d(TAG, "NO PRODUCT WITH SKU " + skuId);

                    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                    productDetailsParamsList.add(
                            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
                                    .build());

                    Log.d(TAG, "Starting billing flow" );

                    // Launch the billing flow
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();

                    Log.d(TAG, "Result " + mBillingClient.launchBillingFlow(getActivity(), billingFlowParams));

                } else {
                    SkuDetails details = skuDetails.get(skuId);
                    if(details == null)
                        Log.d(TAG, "NO PRODUCT WITH SKU " + skuId);

                    Log.d(TAG, "Launching in-app purchase flow. Replace old SKU? ");

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(details)
                            .build();
                    Log.d(TAG, "Result " + mBillingClient.launchBillingFlow(getActivity(), billingFlowParams));

                }
            }
        });
    }

    public void doStartPurchaseFlow(final String sku){

        Log.d(TAG, "Start Purchase " + sku);
         // Only exceptions thrown while initiatePurchaseFlow runs synchronously are reported, as
         // purchaseCanceled with an empty token. Work deferred by a reconnection is outside this
         // catch.
         try {
            initiatePurchaseFlow(sku);
        } catch(Throwable ex)
        {
            SendPurchaseCanceled(null);
        }
    }


    /**
     * Every Send method addresses the host object named "GGInAppPurchase", with the method name
     * and a single string argument.
     */
    protected  void SendSetupFinished(boolean isSet){
        unityPlayer.UnitySendMessage("GGInAppPurchase","setupFinished", isSet ? "Success" : "Failed");
    }

    protected  void SendQueryInventoryFinished(boolean isSet){
        unityPlayer.UnitySendMessage("GGInAppPurchase","queryInventoryFinished", isSet ? "Success" : "Failed");
    }

    /**
     * Carries the first product id, or "" when there is no purchase. The canceled and failed
     * messages carry the purchase token instead.
     */
    protected void SendPurchaseAlreadyOwned(Purchase purch){
        String productSku = purch != null ? FirstSku(purch) : "";
        unityPlayer.UnitySendMessage("GGInAppPurchase","purchaseAlreadyOwned",productSku);
    }

    protected void SendPurchaseCantVerifySignature(Purchase purch){
        String productSku = purch != null ? FirstSku(purch) : "";
        unityPlayer.UnitySendMessage("GGInAppPurchase","purchaseCantVerifySignature",productSku);
    }

    protected void SendPurchaseSignatureNotAccepted(Purchase purch){
        String productSku = purch != null ? FirstSku(purch) : "";
        unityPlayer.UnitySendMessage("GGInAppPurchase","purchaseSignatureNotAccepted",productSku);
    }

    protected void SendPurchaseConsumeFailed(String token){
        unityPlayer.UnitySendMessage("GGInAppPurchase","purchaseConsumeFailed",token);
    }

    protected void SendPurchaseConsumeSuccess(String token){
        unityPlayer.UnitySendMessage("GGInAppPurchase","purchaseConsumeSuccess",token);

    }

    protected void SendPurchaseUnknownError(Purchase purch){
        String productSku = purch != null ? FirstSku(purch) : "";
        unityPlayer.UnitySendMessage("GGInAppPurchase","purchaseUnknownError",productSku);
    }

    protected void SendPurchaseFailed(Purchase purch){
        // Carries the purchase token, or "" when no purchase is known.
        if(purch != null)
            unityPlayer.UnitySendMessage("GGInAppPurchase","purchaseFailed",purch.getPurchaseToken());
        else
            unityPlayer.UnitySendMessage("GGInAppPurchase","purchaseFailed","");
    }

    protected void SendPurchaseCanceled(Purchase purch){
        if(purch != null)
            unityPlayer.UnitySendMessage("GGInAppPurchase","purchaseCanceled",purch.getPurchaseToken());
        else
            unityPlayer.UnitySendMessage("GGInAppPurchase","purchaseCanceled","");
    }

    /**
     * Sends nothing for a null purchase. The values are inserted without escaping, for example {
     * "sku": "coins100", "purchaseToken":"tok1"}.
     */
    protected void SendPurchaseSuccess(Purchase purch){
        if(purch != null) {
            String json = String.format("{ \"sku\": \"%s\", \"purchaseToken\":\"%s\"}", FirstSku(purch), purch.getPurchaseToken());
            unityPlayer.UnitySendMessage("GGInAppPurchase", "purchaseCompleteJSON", json);
        }
    }

    protected SharedPreferences getSharedPreferences(){
        // Private preferences file where OnConsumeComplete records consumed tokens as true.
        return  getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    protected boolean isConsumable(String sku){
        // Unknown ids count as non-consumable.
        if(consumablesMap.containsKey(sku)){
            return consumablesMap.get(sku);
        }
        return false;
    }

    SkuDetails getSkuDetails(List<SkuDetails> list, String sku){
        // Linear scan that returns the first entry whose id matches exactly, or null.
        for(SkuDetails inv: list){
            if(inv.getSku().equals(sku))
                return  inv;
        }
        return null;
    }

    ProductDetails getProductDetails(List<ProductDetails> list, String sku){
        for(ProductDetails inv: list){
            if(inv.getProductId().equals(sku))
                return  inv;
        }
        return null;
    }

    /**
     * Records the purchase by token and by first product id, then reports it. Nothing here
     * consumes the purchase; the host must request that with the token.
     */
    void OnPurchase(Purchase purchase){
        Log.d(TAG, "ONPURCHASE " + FirstSku(purchase));
        purchases.put(purchase.getPurchaseToken(),new PurchaseDetails(purchase, null));

        lastPurchases.put(FirstSku(purchase), purchase);
        if (isVerifyActive){
            GivePurchase(purchase);
        } else{
            GivePurchase(purchase);
        }
    }

    void OnConsumeComplete(Purchase purch, BillingResult result, String token){
        int responseCode = result.getResponseCode();
        Log.d(TAG, "Consumption finished. Purchase: " + ", result: " + responseCode);

        // Only an OK code stores the token in preferences. commit writes synchronously, so the
        // entry is on disk before the method returns. The host receives the token on both success
        // and failure.
        if (responseCode == BillingClient.BillingResponseCode.OK) {

            SendPurchaseConsumeSuccess(token);

            SharedPreferences settings = getSharedPreferences();
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(token,true);
            editor.commit();
        }
        else {
            SendPurchaseConsumeFailed(token);
        }
    }

    /**
     * Consume the given purchase. This will result in this item being removed
     * from all subsequent responses to getPurchases() and allow re-purchase of this item.
     */
    public void consumeAsync(final Purchase purchase) {
        // The token is read before the connection check, and the request itself runs through
        // executeServiceRequest. Results go to OnConsumeComplete along with the purchase.
        final String purchaseToken = purchase.getPurchaseToken();

        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String purchaseToken) {
                OnConsumeComplete(purchase, result, purchaseToken);
            }
        };

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                final ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                mBillingClient.consumeAsync(params, onConsumeListener);
            }
        });
    }

    /**
     * Consume the purchase with the given token. This will result in this item being removed
     * from all subsequent responses to getPurchases() and allow re-purchase of this item.
     */
    void consumeAsyncWithToken(final String purchaseToken) {


        // Same flow as consumeAsync, but with only a token, so OnConsumeComplete receives a null
        // purchase.
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String purchaseToken) {
                OnConsumeComplete(null, result, purchaseToken);
            }
        };
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                final ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                mBillingClient.consumeAsync(params, onConsumeListener);
            }
        });
    }

    void GivePurchase(Purchase purch){

        Log.d(TAG, "GivePurchase");
        // Only a PURCHASED state sends purchaseCompleteJSON; a PENDING purchase sends nothing to
        // the host here.
        if(purch.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            SendPurchaseSuccess(purch);
        else if(purch.getPurchaseState() == Purchase.PurchaseState.PENDING)
        {
        }
    }
}
