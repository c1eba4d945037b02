/*
 * Shows discounts as two-line rows, title on top and price below, through TwoLineAdapter.
 */
package com.selnolor.adapter;

import android.content.Context;

import com.selnolor.bean.Discount;

import java.util.List;

public class DiscountAdapter extends TwoLineAdapter<Discount> {

    public DiscountAdapter(Context context, int resource, List<Discount> data) {
        super(context, data);
    }

    @Override
    String firstLine(Discount item) {
        return item.getTitle();
    }

    @Override
    String secondLine(Discount item) {
        return item.getPrice();
    }
}
