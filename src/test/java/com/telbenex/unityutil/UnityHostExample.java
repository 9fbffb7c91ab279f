package com.telbenex.unityutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: plays the Unity game's part, on Robolectric's Android and the billing
 * stand-in, and prints each message that the game is sent. It checks nothing.
 * Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void play() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InAppUnityContainer game = new InAppUnityContainer() {
            @Override
            public Activity getActivity() {
                return activity;
            }

            @Override
            public void UnitySendMessage(String gameObject, String methodName, String message) {
                System.out.println(gameObject + " " + methodName + " " + message);
            }
        };

        // The store's product list, as the game's maker fills it.
        PlayStore.addProduct("coins_100", 990_000, "USD");
        PlayStore.addProduct("remove_ads", 2_990_000, "USD");

        GGInAppPurchase iap = GGInAppPurchase.instance();
        iap.onCreate(activity, game);
        iap.startSetup2("game-public-key", "Example", "", "coins_100", "remove_ads", true);
        shadowOf(Looper.getMainLooper()).idle();

        for (String sku : new String[] {"coins_100", "remove_ads"})
            System.out.println(sku + ": " + iap.getFormatedPrice(sku) + " " + iap.getPriceCurrencyCode(sku)
                    + " " + iap.getPriceAmountMicros(sku));

        iap.startPurchaseFlow("remove_ads");
        shadowOf(Looper.getMainLooper()).idle();
        iap.consumePurchaseWithToken("nobody-owns-this-token");
        System.out.println("receipt of remove_ads: '" + iap.getPurchaseOriginalJSON("remove_ads") + "'");
        iap.onDestroy();
    }
}
