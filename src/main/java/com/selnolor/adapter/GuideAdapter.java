/*
 * Shows guides as two-line rows, title on top and intro below, through TwoLineAdapter.
 */
package com.selnolor.adapter;

import android.content.Context;

import com.selnolor.bean.Guide;

import java.util.List;

public class GuideAdapter extends TwoLineAdapter<Guide> {

    public GuideAdapter(Context context, int resource, List<Guide> data) {
        super(context, data);
    }

    @Override
    String firstLine(Guide item) {
        return item.getTitle();
    }

    @Override
    String secondLine(Guide item) {
        return item.getIntro();
    }
}
