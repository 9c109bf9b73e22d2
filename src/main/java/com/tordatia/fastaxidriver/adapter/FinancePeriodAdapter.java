/*
 * Binds a list of FinancePeriod to plain TextViews in a RecyclerView and forwards taps to one
 * optional listener along with the tapped position. The list is held by reference, so a caller
 * that changes it must notify the adapter itself.
 */
package com.tordatia.fastaxidriver.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordatia.fastaxidriver.models.FinancePeriod;

import java.util.List;
import java.util.Locale;

/**
 * The months of the finance report as a horizontal row of "MM.yyyy" items.
 */
public class FinancePeriodAdapter extends RecyclerView.Adapter<FinancePeriodAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    private final Context context;
    private final List<FinancePeriod> periods;
    private OnItemClickListener listener;

    public FinancePeriodAdapter(Context context, List<FinancePeriod> periods) {
        this.context = context;
        this.periods = periods;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Views are built in code rather than inflated. The padding values are raw pixels, and
        // text size 18 is in sp.
        TextView view = new TextView(context);
        view.setPadding(24, 16, 24, 16);
        view.setTextSize(18);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read from the holder at click time instead of being captured at
                // bind time, so it stays correct after inserts or moves. It can be NO_POSITION
                // (-1) while the item is being removed.
                if (listener != null) listener.onItemClick(v, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FinancePeriod period = periods.get(position);
        // Only the month is zero-padded to two digits. For example, month 3 and year 7 give
        // "03.7". Locale.US keeps ASCII digits whatever the device locale is.
        holder.text.setText(String.format(Locale.US, "%02d.%d", period.getMonth(), period.getYear()));
    }

    @Override
    public int getItemCount() {
        return periods.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(TextView text) {
            super(text);
            this.text = text;
        }
    }
}
