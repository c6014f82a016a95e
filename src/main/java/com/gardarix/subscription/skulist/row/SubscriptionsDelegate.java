/*
 * Narrows the general row delegate to subscription products, so the purchase dialog queries and
 * shows only those.
 */
package com.gardarix.subscription.skulist.row;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.gardarix.subscription.billing.BillingProvider;

/**
 * Shows the subscription products.
 */
public class SubscriptionsDelegate extends UiManagingDelegate {
    public SubscriptionsDelegate(BillingProvider billingProvider, Context context) {
        super(billingProvider, context);
    }

    /**
     * AcquireFragment passes this type to the details query, so only subscription products fill
     * the list.
     */
    @Override
    public String getType() {
        return BillingClient.SkuType.SUBS;
    }
}
