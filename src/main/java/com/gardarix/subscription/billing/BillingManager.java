/*
 * Owns one billing-library client for MainActivity: it connects in the constructor, records the
 * setup result, and once setup succeeds tells its listener and loads the subscriptions already
 * owned. Both those owned purchases and the purchases returned from a purchase flow reach the same
 * listener method, so the listener needs no way to tell them apart. A purchase flow first queries
 * the product's details and opens the library's screen only if they come back. destroy closes the
 * connection when the client is ready.
 */
package com.gardarix.subscription.billing;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.gardarix.Common;
import com.gardarix.activity.MainActivity;

import java.util.Collections;
import java.util.List;

/**
 * Talks to the billing library: connects, asks for the owned purchases and starts purchase flows,
 * and reports to its listener.
 */
public class BillingManager implements PurchasesUpdatedListener {
    /** The response code until the billing client has answered the connection. */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    private final MainActivity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private final BillingClient mBillingClient;
    /**
     * Written from the connection callbacks; it stays at -1 until setup answers and returns to -1
     * after a disconnect.
     */
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    public BillingManager(MainActivity activity, BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // Pending purchases must be enabled before build, and this object is the listener for
        // results of launched purchase flows.
        mBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                mBillingClientResponseCode = billingResult.getResponseCode();
                if (mBillingClientResponseCode == BillingClient.BillingResponseCode.OK) {
                    // The listener hears of setup first, and owned purchases follow through
                    // queryPurchases, so it can prepare before the first purchase list arrives.
                    mBillingUpdatesListener.onBillingClientSetupFinished();
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d(Common.TAG, "Purchases updated: " + billingResult.getResponseCode());
        // A cancelled or failed flow is only logged; the listener sees nothing.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            mBillingUpdatesListener.onPurchasesUpdated(purchases);
        }
    }

    /**
     * Looks the product up, then opens the library's purchase flow for it.
     */
    public void initiatePurchaseFlow(String skuId, String skuType) {
        querySkuDetailsAsync(skuType, Collections.singletonList(skuId), (billingResult, skuDetailsList) -> {
            if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                // launchBillingFlow needs the SkuDetails object, not just the id, so only the
                // first result of the lookup is used; with no result nothing opens.
                mBillingClient.launchBillingFlow(mActivity, BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build());
            }
        });
    }

    public void querySkuDetailsAsync(String skuType, List<String> skuList, SkuDetailsResponseListener listener) {
        mBillingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build(), listener);
    }

    public void queryPurchases() {
        // Only subscriptions are queried; one-time products are never reported here.
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                mBillingUpdatesListener.onPurchasesUpdated(purchases);
            }
        });
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    public void destroy() {
        // Closes the connection only if the client is ready.
        if (mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }
    }
}
