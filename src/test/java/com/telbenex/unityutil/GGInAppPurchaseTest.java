package com.telbenex.unityutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.PlayStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GGInAppPurchaseTest {

    private final List<String> messages = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        PlayStore.reset();
        PlayStore.addProduct("coins", 990_000, "USD");
        PlayStore.addProduct("noads", 2_490_000, "EUR");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Joins a new plug-in to the game as the game does, and sets it up: coins and gems consumable, noads not. */
    private GGInAppPurchase start(boolean useVersion6) {
        GGInAppPurchase iap = new GGInAppPurchase();
        iap.useVersion6 = useVersion6;
        iap.onCreate(activity, new InAppUnityContainer() {
            @Override
            public Activity getActivity() {
                return activity;
            }

            @Override
            public void UnitySendMessage(String gameObject, String methodName, String message) {
                assertEquals("GGInAppPurchase", gameObject);
                messages.add(methodName + " " + message);
            }
        });
        iap.startSetup2("key", "game", "", "coins,gems", "noads", true);
        idle();
        return iap;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last() {
        return messages.get(messages.size() - 1);
    }

    /** Buys a product with the store paying, and gives the purchase's token. */
    private String buy(GGInAppPurchase iap, String sku) throws Exception {
        PlayStore.setPaying(true);
        iap.startPurchaseFlow(sku);
        idle();
        assertTrue(last(), last().startsWith("purchaseCompleteJSON "));
        JSONObject json = new JSONObject(last().substring("purchaseCompleteJSON ".length()));
        assertEquals(sku, json.getString("sku"));
        return json.getString("purchaseToken");
    }

    @Test
    public void setupConnectsAndQueriesTheInventory() {
        GGInAppPurchase iap = start(false);
        assertEquals(List.of("setupFinished Success", "queryInventoryFinished Success"), messages);
        assertTrue(iap.isSetupStarted());
        assertTrue(iap.isSetupFinished());
        assertTrue(iap.isInventoryAvailable());
    }

    @Test
    public void setupFailsWithoutTheStore() {
        PlayStore.setAvailable(false);
        GGInAppPurchase iap = start(false);
        assertEquals(List.of("setupFinished Failed"), messages);
        assertTrue(iap.isSetupStarted());
        assertFalse(iap.isSetupFinished());
        assertFalse(iap.isInventoryAvailable());
    }

    @Test
    public void pricesComeFromTheStoreInBothVersions() {
        for (boolean useVersion6 : new boolean[] {false, true}) {
            GGInAppPurchase iap = start(useVersion6);
            assertEquals("$0.99", iap.getFormatedPrice("coins"));
            assertEquals("USD", iap.getPriceCurrencyCode("coins"));
            assertEquals("990000", iap.getPriceAmountMicros("coins"));
            assertEquals("€2.49", iap.getFormatedPrice("noads"));
            assertEquals("EUR", iap.getPriceCurrencyCode("noads"));
            assertEquals("2490000", iap.getPriceAmountMicros("noads"));
            assertEquals("", iap.getFormatedPrice("gems"));
            assertEquals("", iap.getPriceCurrencyCode("gems"));
            assertEquals("", iap.getPriceAmountMicros("gems"));
        }
    }

    @Test
    public void anAddedProductIsPricedAfterTheNextQuery() {
        GGInAppPurchase iap = start(false);
        PlayStore.addProduct("gold", 4_990_000, "USD");
        iap.updateProductList("gold", "");
        assertEquals("", iap.getFormatedPrice("gold"));
        iap.queryInventory();
        idle();
        assertEquals("$4.99", iap.getFormatedPrice("gold"));
    }

    @Test
    public void buyingAnswersWhatTheStoreDid() throws Exception {
        GGInAppPurchase iap = start(false);
        iap.startPurchaseFlow("noads");
        idle();
        assertEquals("purchaseCanceled ", last());

        buy(iap, "noads");
        iap.startPurchaseFlow("noads");
        idle();
        assertEquals("purchaseAlreadyOwned noads", last());

        iap.startPurchaseFlow("gems");
        idle();
        assertEquals("purchaseCanceled ", last());

        buy(start(true), "coins");
    }

    @Test
    public void ownedPurchasesAreRestoredAtSetup() throws Exception {
        String token = buy(start(false), "noads");
        messages.clear();
        start(true);
        assertTrue(messages.contains("purchaseCompleteJSON { \"sku\": \"noads\", \"purchaseToken\":\"" + token + "\"}"));
    }

    @Test
    public void consumingFreesTheProductAndIsRemembered() throws Exception {
        GGInAppPurchase iap = start(false);
        String token = buy(iap, "coins");
        iap.consumePurchaseWithToken(token);
        assertEquals("purchaseConsumeSuccess " + token, last());
        assertTrue(activity.getSharedPreferences("GGInAppPurchasePrefs", Activity.MODE_PRIVATE).getBoolean(token, false));
        buy(iap, "coins");

        iap.consumePurchaseWithToken("unknown");
        assertEquals("purchaseConsumeFailed unknown", last());
    }

    @Test
    public void theReceiptIsTheBoughtPurchases() throws Exception {
        GGInAppPurchase iap = start(false);
        String token = buy(iap, "noads");
        JSONObject json = new JSONObject(iap.getPurchaseOriginalJSON("noads"));
        assertEquals("noads", json.getString("productId"));
        assertEquals(token, json.getString("purchaseToken"));
        assertFalse(iap.getPurchaseSignature("noads").isEmpty());
        assertEquals("", iap.getPurchaseOriginalJSON("coins"));
        assertEquals("", iap.getPurchaseSignature("coins"));
    }

    @Test
    public void destroyingEndsTheConnection() {
        GGInAppPurchase iap = start(false);
        assertEquals(1, PlayStore.connectedClients());
        iap.onDestroy();
        assertEquals(0, PlayStore.connectedClients());
    }
}
