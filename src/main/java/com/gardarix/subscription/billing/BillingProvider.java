/*
 * Exposes a billing manager and per-term subscription status checks to callers.
 */
package com.gardarix.subscription.billing;

public interface BillingProvider {
    BillingManager getBillingManager();
    boolean is1MonthSubscribed();
    boolean is6MonthSubscribed();
    boolean is12MonthSubscribed();
}
