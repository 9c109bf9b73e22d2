/*
 * Shows active orders, each row with an address and the earnings. A row is inflated from
 * adapter_order only when none is offered for reuse. Its two text views and the address view's
 * original colours are cached in a ViewHolder kept as the tag. Each call then writes both texts
 * and picks red or the cached colours by status, so a reused row never keeps another order's
 * colour.
 */
package com.tordatia.fastaxidriver.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.models.ActiveOrder;

import java.util.List;

public class OrderAdapter extends ArrayAdapter<ActiveOrder> {
    private final Context context;
    /**
     * Read by index in getView; it is the same list object handed to the ArrayAdapter constructor.
     */
    private final List<ActiveOrder> ORDERS;

    public OrderAdapter(Context context, List<ActiveOrder> ORDERS) {
        super(context, R.layout.adapter_order, ORDERS);
        this.context = context;
        this.ORDERS = ORDERS;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;

        if (rowView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, which the InflateParams suppression on this method
            // allows.
            rowView = layoutInflater.inflate(R.layout.adapter_order, null);

            // Настраиваем ViewHolder
            viewHolder = new ViewHolder();

            viewHolder.addressText = rowView.findViewById(R.id.orderAddressValueTv);
            viewHolder.earningsText = rowView.findViewById(R.id.orderEarningsValueTv);
            // The address view's colours are saved before any change so the else branch below can
            // restore them. The earnings view is reset to these same colours, not its own.
            viewHolder.defaultColors = viewHolder.addressText.getTextColors();

            rowView.setTag(viewHolder);

        } else {
            // Получаем ViewHolder из отмеченого View
            viewHolder = (ViewHolder) rowView.getTag();
        }

        String address = ORDERS.get(position).getAddress();
        // The earnings use two decimals in the device locale, then a space, then the currency.
        // For example, 123.4 gives "123.40 " followed by that text.
        String earnings = String.format(context.getResources().getConfiguration().locale,
                "%.2f", ORDERS.get(position).getEarnings())  + " " + TordaTiaDriver.getRouteInfo().getCurrency();

        viewHolder.addressText.setText(address);
        viewHolder.earningsText.setText(earnings);

        // Statuses 9, 10, 11 and 12 set the text colour to red. A recycled row gets its own colour back for
        // any other status.
        if (ORDERS.get(position).getStatus() == 9 || ORDERS.get(position).getStatus() == 10 ||
                ORDERS.get(position).getStatus() == 11 || ORDERS.get(position).getStatus() == 12) {
            viewHolder.addressText.setTextColor(context.getResources().getColor(R.color.colorRed));
            viewHolder.earningsText.setTextColor(context.getResources().getColor(R.color.colorRed));
        } else {
            viewHolder.addressText.setTextColor(viewHolder.defaultColors);
            viewHolder.earningsText.setTextColor(viewHolder.defaultColors);
        }
        return rowView;
    }

    private static class ViewHolder {
        TextView addressText;
        TextView earningsText;
        ColorStateList defaultColors;
    }
}
