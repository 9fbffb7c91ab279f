// Stand-in for Google Play Billing, written for this project: no registry here serves the real library.
package com.android.billingclient.api;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** The one store behind every BillingClient in this process: its catalogue and what the device owns. */
public final class PlayStore {

    static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    static final Map<String, Purchase> owned = new LinkedHashMap<>();
    static final Set<BillingClient> connected = new HashSet<>();
    static boolean available = true;
    static boolean paying;

    private PlayStore() {
    }

    /** Puts a product in the catalogue, as a game's maker lists it in the store. */
    public static void addProduct(String productId, long priceAmountMicros, String currencyCode) {
        catalogue.put(productId, new SkuDetails(productId, priceAmountMicros, currencyCode));
    }

    /** Unavailable, startConnection answers BILLING_UNAVAILABLE. */
    public static void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    /** For a test's own call only: the store is unpaid unless a test makes it pay. */
    public static void setPaying(boolean isPaying) {
        paying = isPaying;
    }

    public static int connectedClients() {
        return connected.size();
    }

    /** Empties the catalogue and the owned purchases; the store is available and unpaid again. */
    public static void reset() {
        catalogue.clear();
        owned.clear();
        connected.clear();
        available = true;
        paying = false;
    }
}
