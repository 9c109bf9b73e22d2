/*
 * Lists SearchResultItem rows in the platform's single-line item, showing getText instead of the
 * item's toString.
 */
package com.tordatia.fastaxidriver.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tordatia.fastaxidriver.models.SearchResultItem;

import java.util.List;

/**
 * Address search results, one text line per row.
 */
public class SearchResultAdapter extends ArrayAdapter<SearchResultItem> {

    public SearchResultAdapter(Context ctx, List<SearchResultItem> items) {
        super(ctx, android.R.layout.simple_list_item_1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because the root of simple_list_item_1 is a TextView, which ArrayAdapter
        // requires when no text view id is given.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getText());
        return view;
    }
}
