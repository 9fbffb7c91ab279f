// Stand-in for Google Play Billing, written for this project: no registry here serves the real library.
package com.android.billingclient.api;

/** A product of the store's catalogue, as the newer queries give it. */
public class ProductDetails {

    public final class OneTimePurchaseOfferDetails {

        public String getFormattedPrice() {
            return product.getPrice();
        }

        public String getPriceCurrencyCode() {
            return product.getPriceCurrencyCode();
        }

        public long getPriceAmountMicros() {
            return product.getPriceAmountMicros();
        }
    }

    private final SkuDetails product;

    ProductDetails(SkuDetails product) {
        this.product = product;
    }

    public String getProductId() {
        return product.getSku();
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return new OneTimePurchaseOfferDetails();
    }
}
