/*
 * Renders a list of items as Android's simple_list_item_2 rows, taking the two texts from the
 * subclass's firstLine and secondLine. setData swaps the whole list and tells attached views to
 * redraw. Rows handed back by the ListView are reused instead of being inflated again.
 */
package com.selnolor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A plain list row of two lines for each item; the subclasses say what the lines show.
 */
public abstract class TwoLineAdapter<T> extends BaseAdapter {
    private final Context context;
    /**
     * Not final so that setData can replace it; it must not be null, because getCount calls size
     * on it.
     */
    private List<T> data;

    TwoLineAdapter(Context context, List<T> data) {
        this.context = context;
        this.data = data;
    }

    abstract String firstLine(T item);

    abstract String secondLine(T item);

    public void setData(List<T> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are only positions, so the same id points to a different item once setData replaces
        // the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a row only when no recycled one is offered; in both cases the two texts are
        // refilled below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(firstLine(getItem(position)));
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(secondLine(getItem(position)));
        return convertView;
    }
}
