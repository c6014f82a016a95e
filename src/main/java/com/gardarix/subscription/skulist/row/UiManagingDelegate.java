/*
 * Binds one subscription product row: shows the free-trial length, and for periods of one month or
 * more a per-month price, then enables the buy button. A click on that button starts a purchase
 * through the billing provider's manager. Subclasses supply getType.
 */
package com.gardarix.subscription.skulist.row;

import android.content.Context;
import android.view.View;

import com.gardarix.Common;
import com.gardarix.R;
import com.gardarix.subscription.billing.BillingProvider;

import java.util.Locale;

/**
 * Represents the the UI display logic for the state of in-app products or subscriptions.
 */
public abstract class UiManagingDelegate {
    protected final BillingProvider mBillingProvider;
    protected final Context mContext;

    public UiManagingDelegate(BillingProvider billingProvider, Context context) {
        mBillingProvider = billingProvider;
        mContext = context;
    }

    public abstract String getType();

    public void onBindViewHolder(SkuRowData data, RowViewHolder viewHolder) {
        viewHolder.freeTrial.setText(String.format(Locale.US,mContext.getString(R.string.subFreeTrial),
                Common.getISO8601DaysCount(data.getFreeTrial())));

        // A one-month period hides the extra price line, since the monthly price equals the full
        // price. Longer periods state the total billed at once. Zero or negative months skip both
        // price lines.
        int months = Common.getISO8601MonthCount(data.getSubscriptionPeriod());
        if (months > 0) {
            if (months == 1) {
                viewHolder.descriptionPrice.setVisibility(View.GONE);
            } else {
                viewHolder.descriptionPrice.setText(String.format(mContext.getString(R.string.subBilledAsOnePayment),data.getPrice()));
            }
            // Micro units are millionths: 11,990,000 over 12 months gives about 0.999 per month.
            float pricePerMonth = data.getMicroPrice() * 1e-6f / months;
            viewHolder.pricePerMonth.setText(String.format(mContext.getString(R.string.subPerMonth),data.getPriceCurrencyCode(),pricePerMonth));

        }
        viewHolder.button.setEnabled(true);
    }

    public void onButtonClicked(SkuRowData data) {
        mBillingProvider.getBillingManager().initiatePurchaseFlow(data.getSku(), data.getSkuType());
    }
}
