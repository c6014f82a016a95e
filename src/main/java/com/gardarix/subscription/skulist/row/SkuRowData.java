/*
 * Wraps one SkuDetails of the billing library and exposes just the fields a product row shows: id,
 * type, price, currency and the subscription and trial periods.
 */
package com.gardarix.subscription.skulist.row;

import com.android.billingclient.api.SkuDetails;

/**
 * One product of the purchase dialog, as the billing library describes it.
 */
public class SkuRowData {
    private final SkuDetails details;

    public SkuRowData(SkuDetails details) {
        this.details = details;
    }

    public String getSku() { return details.getSku(); }

    public String getSkuType() { return details.getType(); }

    public String getPrice() { return details.getPrice(); }

    /**
     * The price in millionths of the currency unit, so 1990000 stands for 1.99.
     */
    public long getMicroPrice() { return details.getPriceAmountMicros(); }

    public String getPriceCurrencyCode() { return details.getPriceCurrencyCode(); }

    /**
     * An ISO 8601 period such as P1M, the form Common's period helpers count.
     */
    public String getSubscriptionPeriod() { return details.getSubscriptionPeriod(); }

    public String getFreeTrial() { return details.getFreeTrialPeriod(); }
}
