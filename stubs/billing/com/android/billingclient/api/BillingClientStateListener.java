/*
 * Stand-in for the Play Billing library, which no registry serves here. It is a store that sells
 * nothing and holds no purchase: it answers unpaid. Only the members the app calls exist.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
