/*
 * Fills list rows for sectors the same way as the grid cells: name, driver count and a position
 * value. It uses the sector_list layout without a theme wrapper, and gives sectors without a
 * positive position a transparent background. Creating the row and filling it run in separate try
 * blocks that print any exception's stack trace instead of letting it propagate.
 */
package com.tordatia.fastaxidriver.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.models.Sector;

import java.util.List;

public class SectorListAdapter extends ArrayAdapter<Sector> {
    private final Context context;
    private final List<Sector> SECTORS;

    public SectorListAdapter(Context context, List<Sector> SECTORS) {
        super(context, R.layout.sector_list, SECTORS);
        this.context = context;
        this.SECTORS = SECTORS;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;
        if (rowView == null) {
           // Any exception while inflating or looking up the views is printed, and the method
           // returns at once without filling the row.
           try {
               LayoutInflater layoutInflater = (LayoutInflater) context
                       .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
               rowView = layoutInflater.inflate(R.layout.sector_list, null);

               // Настраиваем ViewHolder
               viewHolder = new ViewHolder();

               viewHolder.sectorLayout = rowView.findViewById(R.id.sectorL);
               viewHolder.nameText = rowView.findViewById(R.id.sectorNameTv);
               viewHolder.driversText = rowView.findViewById(R.id.sectorDriversTv);
               viewHolder.positionText = rowView.findViewById(R.id.sectorPositionTv);

               rowView.setTag(viewHolder);

           } catch (Exception e) {
               e.printStackTrace();
               return rowView;
           }
        }
        try {
            // Получаем ViewHolder из отмеченого View
            viewHolder = (ViewHolder) rowView.getTag();
            if (SECTORS.get(position).getColor().isEmpty()) {
                viewHolder.nameText.setText(SECTORS.get(position).getName());
            } else {
                String color =
                        "<font color=\"" + SECTORS.get(position).getColor() + "\">";
                viewHolder.nameText.setText(Html.fromHtml(color + SECTORS.get(position).getName()
                        + "</font>"));
            }

            viewHolder.driversText.setText(String.valueOf(SECTORS.get(position).getDriversCount()));

            // A positive position gets the green fill rgb(88, 144, 85) and its number. Otherwise
            // the text is cleared and the background made transparent, so a reused row drops the
            // earlier sector's fill.
            if (SECTORS.get(position).getPosition() > 0) {
                viewHolder.positionText.setText(String.valueOf(SECTORS.get(position).getPosition()));
                viewHolder.sectorLayout.setBackgroundColor(Color.rgb(88, 144, 85));
            } else {
                viewHolder.positionText.setText("");
                viewHolder.sectorLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowView;
    }

    private static class ViewHolder {
        RelativeLayout sectorLayout;
        TextView nameText;
        TextView driversText;
        TextView positionText;
    }
}
