/*
 * Defines the three subscription product identifiers and returns them together as a list.
 */
package com.gardarix.subscription.billing;

import java.util.Arrays;
import java.util.List;

public final class BillingConstants {
    // subscriptions
    public static final String SKU_MONTHLY = "com.gardarix.1month";
    public static final String SKU_QUARTERLY = "com.gardarix.3month";
    public static final String SKU_YEARLY = "com.gardarix.12month";

    private static final String[] SUBSCRIPTIONS_SKUS = new String[] { SKU_MONTHLY, SKU_QUARTERLY, SKU_YEARLY };

    private BillingConstants() {}

    public static List<String> getSkuList() {
        // Arrays.asList gives a fixed-size view backed by the shared array, in monthly, quarterly,
        // yearly order.
        return Arrays.asList(SUBSCRIPTIONS_SKUS);
    }

}
