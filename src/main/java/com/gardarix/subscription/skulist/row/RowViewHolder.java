/*
 * Looks up once the four views of one product row so the delegate can fill them in and wire the
 * buy button.
 */
package com.gardarix.subscription.skulist.row;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gardarix.R;

/**
 * The views of one product row of the purchase dialog.
 */
public class RowViewHolder {
    public final TextView freeTrial, descriptionPrice, pricePerMonth;
    public final Button button;

    public RowViewHolder(View view) {
        freeTrial = view.findViewById(R.id.tV_sku_freeTrial);
        descriptionPrice = view.findViewById(R.id.tV_sku_descriptionPrice);
        pricePerMonth = view.findViewById(R.id.tV_sku_pricePerMonth);
        button = view.findViewById(R.id.but_sku_buy);
    }
}
