/*
 * Tracks which subscription products the user owns and shows the purchase dialog. The constructor
 * creates a BillingManager that reports to the inner UpdateListener. When setup finishes, any
 * existing AcquireFragment is handed this controller as its BillingProvider. On each purchase
 * update the three flags and mSkuID are rebuilt from scratch and the fragment is refreshed. After
 * an activity is recreated, restoreAcquireFragment should run so that a dialog the FragmentManager
 * restored is reattached before setup callbacks arrive.
 */
package com.gardarix.subscription;

import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.Purchase;
import com.gardarix.activity.MainActivity;
import com.gardarix.subscription.billing.BillingManager;
import com.gardarix.subscription.billing.BillingProvider;
import com.gardarix.subscription.skulist.AcquireFragment;

import java.util.List;

public class SubscriptionController implements BillingProvider {

    private final BillingManager mBillingManager;
    private AcquireFragment mAcquireFragment;
    private static final String TAG_ACQUIRE_DIALOG = "Acquire dialog DFM";
    /**
     * Set only by UpdateListener.onPurchasesUpdated; all are false until the first purchase
     * update.
     */
    private boolean mSub1Month;
    private boolean mSub6Month;
    private boolean mSub12Month;
    private String mSkuID;

    public SubscriptionController(MainActivity activity) {
        // Create and initialize BillingManager which talks to BillingLibrary
        UpdateListener updateListener = new UpdateListener();

        mBillingManager = new BillingManager(activity, updateListener);
        // An empty string means no recognised subscription.
        mSkuID = "";
    }

    @Override
    public boolean is1MonthSubscribed() { return mSub1Month; }

    @Override
    public boolean is6MonthSubscribed() { return mSub6Month; }

    @Override
    public boolean is12MonthSubscribed() { return mSub12Month; }

    public boolean isSubscribed() {
        return (is1MonthSubscribed() || is6MonthSubscribed() || is12MonthSubscribed());
    }

    public boolean isAnySubscribed() { return (mSub1Month || mSub6Month || mSub12Month); }

    public String getSkuID() { return mSkuID; }

    public void onBillingManagerSetupFinished() {
        // Notify AcquireFragment if it already exists
        if (null != mAcquireFragment) {
            mAcquireFragment.onManagerReady(this);
        }
    }

    public void restoreAcquireFragment(FragmentManager fragmentManager) {
        // Returns null when no dialog with this tag exists; the result is cast, so a different
        // fragment type under the tag would throw.
        mAcquireFragment = (AcquireFragment) fragmentManager.findFragmentByTag(TAG_ACQUIRE_DIALOG);
    }

    public boolean isAcquireFragmentShown() {
        return (null != mAcquireFragment) && mAcquireFragment.isVisible();
    }

    // Query purchases again if billing setup succeeded
    public void updateBillingManager() {
        // If SetUp is not ok
        if(mBillingManager.getBillingClientResponseCode() != 0) return;
        mBillingManager.queryPurchases();
    }

    public void destroyBillingManager()
    {
        mBillingManager.destroy();
    }

    /**
     * Start/Show billing GUI
     */
    public void startPurchasing(FragmentManager fragmentManager) {
        // The fragment is reused across calls, and show only runs when it is not already visible,
        // which avoids a second dialog.
        if (null == mAcquireFragment) {
            mAcquireFragment = new AcquireFragment();
        }

        if (!isAcquireFragmentShown()) {
            mAcquireFragment.show(fragmentManager, TAG_ACQUIRE_DIALOG);
            // When the manager has already reported a non-negative code the fragment gets it at
            // once; otherwise the fragment waits for onBillingManagerSetupFinished.
            if ((null != mBillingManager) && (mBillingManager.getBillingClientResponseCode() > -1)) {
                mAcquireFragment.onManagerReady(SubscriptionController.this);
            }
        }
    }

    /**
     * @return {@link BillingManager} instance
     */
    @Override
    public BillingManager getBillingManager() {
        return mBillingManager;
    }

    private class UpdateListener implements BillingManager.BillingUpdatesListener {
        @Override
        public void onBillingClientSetupFinished() {
            onBillingManagerSetupFinished();
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Reset subscription state
            mSub1Month = false;
            mSub6Month = false;
            mSub12Month = false;
            mSkuID = "";
            // Only the first SKU of each purchase is matched and unknown SKUs are ignored; when
            // several match, mSkuID keeps the last one in list order.
            for (Purchase purchase : purchases) {
                switch (purchase.getSkus().get(0)) {
                    case "com.gardarix.1month":
                        mSub1Month = true;
                        mSkuID = "com.gardarix.1month";
                        break;
                    case "com.gardarix.3month":
                        mSub6Month = true;
                        mSkuID = "com.gardarix.3month";
                        break;
                    case "com.gardarix.12month":
                        mSub12Month = true;
                        mSkuID = "com.gardarix.12month";
                }
            }
            // refresh UI
            if (null != mAcquireFragment) {
                mAcquireFragment.refreshUI();
            }
        }
    }
}
