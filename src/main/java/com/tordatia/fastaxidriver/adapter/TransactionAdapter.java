/*
 * Renders a list of Transaction objects as rows that show the date, the signed amount, a direction
 * icon and a text chosen by transaction type. getView inflates a row only when none is given for
 * reuse and caches its child views in a ViewHolder stored as the row's tag. On every call,
 * recycled rows included, it refills those views from the transaction at that position.
 */
package com.tordatia.fastaxidriver.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.models.Transaction;

import java.util.List;

public class TransactionAdapter extends ArrayAdapter<Transaction> {

    /**
     * Holds the child views found once per inflated row, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView date;
        TextView amount;
        TextView description;
        ImageView icon;
    }

    /**
     * The same list passed to the superclass; getView reads its items from it by position.
     */
    private final List<Transaction> transactions;
    private final Context context;

    public TransactionAdapter(Context ctx, List<Transaction> items) {
        super(ctx, R.layout.adapter_transaction, items);
        this.context = ctx;
        this.transactions = items;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // A null convertView means no row is available for reuse, so one is inflated and its
        // holder attached; otherwise the tag set here earlier is reused.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.adapter_transaction, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) rowView.findViewById(R.id.transactionImg);
            viewHolder.date = (TextView) rowView.findViewById(R.id.transactionDtTv);
            viewHolder.amount = (TextView) rowView.findViewById(R.id.transactionAmountTv);
            viewHolder.description = (TextView) rowView.findViewById(R.id.transactionDescriptionTv);

            rowView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();

        String date = transactions.get(position).getDate();
        double amount = transactions.get(position).getAmount();
        int orderId = transactions.get(position).getOrderId();
        int type = transactions.get(position).getType();

        holder.date.setText(date);
        // Two decimals in the configured locale: 12.5 shows as "12.50", or as "12,50" where the
        // comma is the decimal separator, and -3 shows as "-3.00".
        holder.amount.setText(String.format(context.getResources().getConfiguration().locale, "%.2f", amount));

        // Zero counts as incoming: 0.0 gets the accent colour and the up icon, and -0.01 gets the
        // red colour and the down icon.
        if (amount >= 0) {
            holder.amount.setTextColor(context.getResources().getColor(R.color.colorAccent));
            holder.icon.setBackgroundResource(R.drawable.icon_transaction_up);
        } else {
            holder.amount.setTextColor(context.getResources().getColor(R.color.colorRed));
            holder.icon.setBackgroundResource(R.drawable.icon_transaction_down);
        }

        // The description text depends on the transaction type
        switch (type) {
            // Types 1 to 4, 9 and 11 format their text with the order id; for example, type 2 with
            // order 57 fills transactionCommissionIdsPercent with "57", while the other types use
            // fixed strings. A type outside 1 to 13 sets no text, so a recycled row keeps the
            // description it showed before.
            case 1:
                holder.description.setText(context.getString(R.string.transactionCommissionIdsFixed, String.valueOf(orderId)));
                break;
            case 2:
                holder.description.setText(context.getString(R.string.transactionCommissionIdsPercent, String.valueOf(orderId)));
                break;
            case 3:
                holder.description.setText(context.getString(R.string.transactionCommissionAggregatorFixed, String.valueOf(orderId) ));
                break;
            case 4:
                holder.description.setText(context.getString(R.string.transactionCommissionAggregatorPercent, String.valueOf(orderId) ));
                break;
            case 5:
                holder.description.setText(context.getString(R.string.dailyPayment));
                break;
            case 6:
                holder.description.setText(context.getString(R.string.monthlyPayment));
                break;
            case 7:
                holder.description.setText(context.getString(R.string.customPayment));
                break;
            case 8:
                holder.description.setText(context.getString(R.string.balanceReplenishment));
                break;
            case 9:
                holder.description.setText(context.getString(R.string.refundForOrder, String.valueOf(orderId)));
                break;
            case 10:
                holder.description.setText(context.getString(R.string.action));
                break;
            case 11:
                holder.description.setText(context.getString(R.string.clientCommission, String.valueOf(orderId)));
                break;
            case 12:
                holder.description.setText(context.getString(R.string.clientBalanceChange));
                break;
            case 13:
                holder.description.setText(context.getString(R.string.rewardForReferral));
        }

        return rowView;
    }

}
