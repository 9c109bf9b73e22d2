/*
 * Fills grid cells for sectors with a name, a driver count and a position value. A cell is
 * inflated only when none is offered for reuse, through a context wrapped in the day or night
 * style chosen from TordaTiaDriver.getCityInfo(), and its views are cached in a ViewHolder tag.
 * Each call then colours the name when the sector has a colour. A cell with a positive position
 * gets a green fill and the number; any other cell gets the theme's border drawable.
 */
package com.tordatia.fastaxidriver.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.models.Sector;

import java.util.List;

public class SectorGridAdapter extends ArrayAdapter<Sector> {
    private final Context context;
    private final List<Sector> SECTORS;

    public SectorGridAdapter(Context context, List<Sector> SECTORS) {
        super(context, R.layout.sector_grid, SECTORS);
        this.context = context;
        this.SECTORS = SECTORS;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;

        if (rowView == null) {
            // The wrapper makes theme attributes in sector_grid resolve against the chosen style.
            // A reused cell keeps the theme it was inflated with, even if the day setting changes
            // later.
            Context themeContext;
            if (TordaTiaDriver.getCityInfo().isDayTheme()) {
                themeContext = new ContextThemeWrapper(context, R.style.AppThemeDay);
            } else {
                themeContext = new ContextThemeWrapper(context, R.style.AppThemeNight);
            }

            LayoutInflater layoutInflater = LayoutInflater.from(themeContext);

            // Passing parent with attachToRoot false lets the grid's layout params apply while
            // leaving it to the grid to add the returned view.
            rowView = layoutInflater.inflate(R.layout.sector_grid, parent, false);

            // Настраиваем ViewHolder
            viewHolder = new ViewHolder();

            viewHolder.sectorLayout = rowView.findViewById(R.id.sectorG);
            viewHolder.nameText = rowView.findViewById(R.id.sectorNameTv1);
            viewHolder.driversText = rowView.findViewById(R.id.sectorDriversTv1);
            viewHolder.positionText = rowView.findViewById(R.id.sectorPositionTv1);

            rowView.setTag(viewHolder);

        } else {
            // Получаем ViewHolder из отмеченого View
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // An empty colour shows the plain name. Otherwise the name is wrapped in a font tag
        // holding that colour string, which Html.fromHtml turns into a coloured span.
        if (SECTORS.get(position).getColor().isEmpty()) {
            viewHolder.nameText.setText(SECTORS.get(position).getName());
        } else {
            String color =
                    "<font color=\"" + SECTORS.get(position).getColor() + "\">";
            viewHolder.nameText.setText(Html.fromHtml(color + SECTORS.get(position).getName()
                    + "</font>"));
        }

        // String.valueOf is needed here: setText with a bare int would be read as a string
        // resource id.
        viewHolder.driversText.setText(String.valueOf(SECTORS.get(position).getDriversCount()));

        // Both branches set the text and the background, so a reused cell loses the previous
        // sector's number and fill.
        if (SECTORS.get(position).getPosition() > 0) {
            viewHolder.positionText.setText(String.valueOf(SECTORS.get(position).getPosition()));
            viewHolder.sectorLayout.setBackgroundColor(Color.rgb(88, 144, 85));
        } else {
            viewHolder.positionText.setText("");
            if (TordaTiaDriver.getCityInfo().isDayTheme()) {
                viewHolder.sectorLayout.setBackgroundResource(R.drawable.border_day);
            } else {
                viewHolder.sectorLayout.setBackgroundResource(R.drawable.border_night);
            }

        }

        return rowView;
    }

    private static class ViewHolder {
        LinearLayout sectorLayout;
        TextView nameText;
        TextView driversText;
        TextView positionText;
    }
}
