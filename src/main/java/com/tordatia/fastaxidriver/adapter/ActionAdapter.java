/*
 * Fills Android's built-in two-line list item with ActionItem data. The base ArrayAdapter first
 * binds text1 from the item's toString, and getView then overwrites both lines.
 */
package com.tordatia.fastaxidriver.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tordatia.fastaxidriver.models.ActionItem;

import java.util.List;

/**
 * Finance actions: time and message on the first line, address and cost on the second.
 */
public class ActionAdapter extends ArrayAdapter<ActionItem> {

    public ActionAdapter(Context ctx, List<ActionItem> items) {
        super(ctx, android.R.layout.simple_list_item_2, android.R.id.text1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base getView recycles convertView and finds text1, so only the texts need replacing
        // afterwards. A null field appears as the text "null" because of string concatenation.
        View view = super.getView(position, convertView, parent);
        ActionItem item = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.getLocalTime() + "  " + item.getMessage());
        ((TextView) view.findViewById(android.R.id.text2)).setText(item.getAddress() + "  " + item.getCost());
        return view;
    }
}
