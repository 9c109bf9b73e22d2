/*
 * Shows each Candidate as a CheckBox row and writes the checked state straight back into that
 * Candidate. The list passed in therefore holds the selection that callers read later.
 */
package com.tordatia.fastaxidriver.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.tordatia.fastaxidriver.models.Candidate;

import java.util.List;

/**
 * Start or end sectors of the order filter; each row's checkbox selects its sector.
 */
public class FilteredSectorAdapter extends ArrayAdapter<Candidate> {

    public FilteredSectorAdapter(Context ctx, List<Candidate> items, boolean isStart) {
        // Resource id 0 is passed because getView builds its own CheckBox and never inflates a
        // layout.
        super(ctx, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is already a CheckBox; any other view is replaced
        // by a new one.
        CheckBox box = convertView instanceof CheckBox ? (CheckBox) convertView : new CheckBox(getContext());
        final Candidate item = getItem(position);
        // The old listener must be cleared before setChecked. Otherwise, restoring the state of a
        // recycled row would fire the previous row's listener and overwrite that other Candidate's
        // selection.
        box.setOnCheckedChangeListener(null);
        box.setText(item.getLabel());
        box.setChecked(item.isSelected());
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.setSelected(isChecked);
            }
        });
        return box;
    }
}
