package com.android.billingclient.api;

import org.json.JSONException;

/**
 * Test code alone may put products in the billing stand-in's store or make it hold a purchase.
 */
public final class StoreForTests {
    public static void subscribe(String sku) throws JSONException {
        BillingClient.purchases.add(new Purchase("{\"productIds\":[\"" + sku + "\"]}", ""));
    }

    public static void offer(String sku, String period, long priceMicros) throws JSONException {
        BillingClient.catalogue.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"subs\",\"price\":\"$" + priceMicros / 1e6
                + "\",\"price_amount_micros\":" + priceMicros + ",\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"" + period
                + "\",\"freeTrialPeriod\":\"P1W\"}"));
    }

    public static void empty() {
        BillingClient.catalogue.clear();
        BillingClient.purchases.clear();
    }
}
