/*
 * A purchase dialog that shows the subscription products with their buy buttons. It needs both its
 * views and a billing provider before it can query the products, and either may arrive first, so
 * onCreateView and onManagerReady each check for the other and the one that comes second starts
 * the query. The answer refills the row list that backs the adapter, then shows an error text if
 * no product came back. Row drawing and button clicks are handed to a SubscriptionsDelegate.
 */
package com.gardarix.subscription.skulist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.SkuDetails;
import com.gardarix.R;
import com.gardarix.subscription.billing.BillingConstants;
import com.gardarix.subscription.billing.BillingProvider;
import com.gardarix.subscription.skulist.row.RowViewHolder;
import com.gardarix.subscription.skulist.row.SkuRowData;
import com.gardarix.subscription.skulist.row.SubscriptionsDelegate;
import com.gardarix.subscription.skulist.row.UiManagingDelegate;

import java.util.ArrayList;

/**
 * The purchase dialog: lists the subscriptions the billing library offers, each with its buy
 * button. The billing provider may arrive before or after the dialog's views.
 */
public class AcquireFragment extends DialogFragment {
    /**
     * The adapter holds this same list, so the query callback refills it in place and then
     * notifies the adapter.
     */
    private final ArrayList<SkuRowData> rows = new ArrayList<>();
    private BillingProvider mBillingProvider;
    private UiManagingDelegate delegate;
    private ArrayAdapter<SkuRowData> adapter;
    private View errorText;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_acquire, container, false);
        errorText = root.findViewById(R.id.tV_acquire_error);
        adapter = new ArrayAdapter<SkuRowData>(requireContext(), R.layout.item_sku, rows) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // Reuses a recycled row view when one is given, but makes a new holder every time;
                // the click listener is reset so a reused view buys its current product.
                View view = convertView != null ? convertView : inflater.inflate(R.layout.item_sku, parent, false);
                SkuRowData data = getItem(position);
                RowViewHolder holder = new RowViewHolder(view);
                // delegate is set before any row exists, because rows stays empty until the query
                // it starts has answered.
                delegate.onBindViewHolder(data, holder);
                holder.button.setOnClickListener(v -> delegate.onButtonClicked(data));
                return view;
            }
        };
        ((ListView) root.findViewById(R.id.lV_acquire)).setAdapter(adapter);
        if (mBillingProvider != null) {
            handleManagerAndUiReady();
        }
        return root;
    }

    public void onManagerReady(BillingProvider billingProvider) {
        mBillingProvider = billingProvider;
        // The adapter existing shows onCreateView has run; otherwise onCreateView starts the query
        // itself.
        if (adapter != null) {
            handleManagerAndUiReady();
        }
    }

    public void refreshUI() {
        if (adapter != null) {
            // Redraws the rows with the delegate's current state; does nothing before the views
            // exist.
            adapter.notifyDataSetChanged();
        }
    }

    private void handleManagerAndUiReady() {
        delegate = new SubscriptionsDelegate(mBillingProvider, requireContext());
        mBillingProvider.getBillingManager().querySkuDetailsAsync(delegate.getType(), BillingConstants.getSkuList(),
                (billingResult, skuDetailsList) -> {
                    rows.clear();
                    if (skuDetailsList != null) {
                        for (SkuDetails details : skuDetailsList) {
                            rows.add(new SkuRowData(details));
                        }
                    }
                    // A failed query returns a null list and an empty store returns none, and both
                    // show the error text.
                    errorText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
                    adapter.notifyDataSetChanged();
                });
    }
}
