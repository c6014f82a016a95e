/*
 * Stand-in for the Play Billing library, which no registry serves here. It is a store that sells
 * nothing and holds no purchase: it answers unpaid. Only the members the app calls exist.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
