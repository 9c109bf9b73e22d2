/*
 * Builds each row of a list of free orders from the FreeOrder at that index. getView inflates
 * adapter_free_order only when no row is offered for reuse, caches the row's child views in a
 * ViewHolder stored as the row's tag, and then sets colours, texts and visibility for each part of
 * the row. Money values take their currency from TordaTiaDriver.getRouteInfo(), and numbers use
 * the device locale with two decimals. replaceOrders refills the list object held by this adapter
 * in place and asks the list view to redraw.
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
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.models.FreeOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FreeOrderAdapter extends ArrayAdapter<FreeOrder> {
    private final Context context;
    /**
     * Read by index in getView and refilled in place by replaceOrders. The field never points to
     * another list object, and it is the same list handed to the base constructor.
     */
    private final List<FreeOrder> ORDERS;

    public FreeOrderAdapter(Context context, List<FreeOrder> ORDERS) {
        super(context, R.layout.adapter_free_order, ORDERS);
        this.context = context;
        this.ORDERS = ORDERS;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // This is the locale of the current configuration, and every %.2f below uses it so the
        // decimal separator follows the device: 3.456 becomes 3.46 or 3,46.
        Locale locale = context.getResources().getConfiguration().locale;

        View rowView = convertView;
        FreeOrderAdapter.ViewHolder viewHolder;

        // A row is inflated only when the list view offers none to reuse; otherwise the holder in
        // the tag is used. Because of that, every field below is set on each call, or a reused row
        // would keep the previous order's values.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            assert inflater != null;
            // Inflating with a null parent is what the InflateParams suppression on this method
            // covers.
            rowView = inflater.inflate(R.layout.adapter_free_order, null);

            // Настраиваем ViewHolder
            viewHolder = new FreeOrderAdapter.ViewHolder();

            viewHolder.carTypeLayout = rowView.findViewById(R.id.carTypeLL);
            viewHolder.carTypeText = rowView.findViewById(R.id.carTypeTv);
            viewHolder.payTypeLayout = rowView.findViewById(R.id.payTypeLL);
            viewHolder.payTypeText = rowView.findViewById(R.id.payTypeTv);
            viewHolder.taxiNameText = rowView.findViewById(R.id.taxiNameTv);
            viewHolder.advanceOrderLayout = rowView.findViewById(R.id.advanceOrderLL);
            viewHolder.advanceOrderText = rowView.findViewById(R.id.advanceOrderTv);
            viewHolder.distanceLayout = rowView.findViewById(R.id.distanceLL);
            viewHolder.distanceText = rowView.findViewById(R.id.distanceTv);
            viewHolder.priceLayout = rowView.findViewById(R.id.priceLL);
            viewHolder.priceText = rowView.findViewById(R.id.priceTv);
            viewHolder.clientLayout = rowView.findViewById(R.id.clientLL);
            viewHolder.clientNumText = rowView.findViewById(R.id.clientNumTv);
            viewHolder.clientRatingBar = rowView.findViewById(R.id.clientRatingBar);
            viewHolder.priceAddLayout = rowView.findViewById(R.id.priceAddLL);
            viewHolder.priceAddText = rowView.findViewById(R.id.priceAddTv);
            viewHolder.additionalText = rowView.findViewById(R.id.additionalTv);
            viewHolder.discountText = rowView.findViewById(R.id.discountTV);
            viewHolder.addressFromText = rowView.findViewById(R.id.addressFromTv);
            viewHolder.addressToText = rowView.findViewById(R.id.addressToTv);
            viewHolder.addressTo2Text = rowView.findViewById(R.id.addressTo2Tv);
            viewHolder.addressTo3Text = rowView.findViewById(R.id.addressTo3Tv);
            viewHolder.addressTo4Text = rowView.findViewById(R.id.addressTo4Tv);

            // Keeping the holder as the tag lets later calls on a reused row skip the findViewById
            // lookups.
            rowView.setTag(viewHolder);

        } else {
            // Получаем ViewHolder из отмеченого View
            viewHolder = (FreeOrderAdapter.ViewHolder) rowView.getTag();
        }

        // Car type picks the badge colour: 1 is accent, 2 blue, 3 purple, 4 red, 5 to 7 dark blue,
        // 8 to 11 green, and any other value, including 0 or a negative, grey. The badge text
        // always comes from getCarTypeName, not from this number.
        switch (ORDERS.get(position).getCarType()) {
            case 1:
                viewHolder.carTypeLayout.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
                break;
            case 2:
                viewHolder.carTypeLayout.setBackgroundColor(context.getResources().getColor(R.color.colorBlue));
                break;
            case 3:
                viewHolder.carTypeLayout.setBackgroundColor(context.getResources().getColor(R.color.colorPurple));
                break;
            case 4:
                viewHolder.carTypeLayout.setBackgroundColor(context.getResources().getColor(R.color.colorRed));
                break;
            case 5:
            case 6:
            case 7:
                viewHolder.carTypeLayout.setBackgroundColor(context.getResources().getColor(R.color.colorDarkBlue));
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                viewHolder.carTypeLayout.setBackgroundColor(context.getResources().getColor(R.color.colorGreen));
                break;
            default:
                viewHolder.carTypeLayout.setBackgroundColor(context.getResources().getColor(R.color.colorGrey));
                break;
        }
        viewHolder.carTypeText.setText(ORDERS.get(position).getCarTypeName());

        // Pay types 0 to 3 each set both a badge colour and a localized label; any other value
        // leaves the badge untouched.
        switch (ORDERS.get(position).getPayType()) {
            case 0:
                viewHolder.payTypeLayout.setBackgroundColor(context.getResources().getColor(R.color.colorBrown));
                viewHolder.payTypeText.setText(context.getString(R.string.cash));
                break;
            case 1:
                viewHolder.payTypeLayout.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
                viewHolder.payTypeText.setText(context.getString(R.string.creditCard));
                break;
            case 2:
                viewHolder.payTypeLayout.setBackgroundColor(context.getResources().getColor(R.color.colorPurple));
                viewHolder.payTypeText.setText(context.getString(R.string.bonus));
                break;
            case 3:
                viewHolder.payTypeLayout.setBackgroundColor(context.getResources().getColor(R.color.colorOrange));
                viewHolder.payTypeText.setText(context.getString(R.string.nonCash));
                break;
            default:
                break;
        }
        viewHolder.taxiNameText.setText(ORDERS.get(position).getTaxiName());
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
        // getTaxiColor must return a form it accepts, such as #RRGGBB.
        viewHolder.taxiNameText.setTextColor(Color.parseColor(ORDERS.get(position).getTaxiColor()));

        // Each optional block below is shown or hidden on every call, in both branches, because
        // the row may have been showing another order.
        if (!ORDERS.get(position).isAdvanceOrder()) {
            viewHolder.advanceOrderLayout.setVisibility(View.GONE);
        } else {
            viewHolder.advanceOrderLayout.setVisibility(View.VISIBLE);
            viewHolder.advanceOrderText.setText(ORDERS.get(position).getAdvanceOrderText());
        }

        // Only an exact 0.0 distance counts as absent and hides the block; any other value,
        // negative included, is shown.
        if (ORDERS.get(position).getDistance() == 0.0) {
            viewHolder.distanceLayout.setVisibility(View.GONE);
        } else {
            viewHolder.distanceLayout.setVisibility(View.VISIBLE);
            // concatDistance receives the number already formatted, so 12.5 is passed as 12.50 (or
            // 12,50).
            viewHolder.distanceText.setText(
                    context.getString(R.string.concatDistance, String.format(locale, "%.2f", ORDERS.get(position).getDistance())));
        }

        // Same rule as the distance: a price of exactly 0.0 hides the whole price block.
        if (ORDERS.get(position).getPrice() == 0.0) {
            viewHolder.priceLayout.setVisibility(View.GONE);
        } else {
            viewHolder.priceLayout.setVisibility(View.VISIBLE);
            // The amount is formatted to two decimals and passed to concatCurrency together with
            // the currency, the same pair used for priceAdd and discountSum.
            viewHolder.priceText.setText(context.getString(R.string.concatCurrency,
                    String.format(locale, "%.2f", ORDERS.get(position).getPrice()), TordaTiaDriver.getRouteInfo().getCurrency()));
        }

        // An empty client number hides the whole client block, rating bar included. getClientNum
        // must not return null here, since isEmpty is called on it.
        if (ORDERS.get(position).getClientNum().isEmpty()) {
            viewHolder.clientLayout.setVisibility(View.GONE);
        } else {
            viewHolder.clientLayout.setVisibility(View.VISIBLE);
            viewHolder.clientNumText.setText(ORDERS.get(position).getClientNum());

            // A rating of exactly 0 hides the bar instead of showing it with no stars. The bar's
            // visibility is only updated while the client block is shown.
            if (ORDERS.get(position).getClientRating() == 0F) {
                viewHolder.clientRatingBar.setVisibility(View.GONE);
            } else {
                viewHolder.clientRatingBar.setVisibility(View.VISIBLE);
                viewHolder.clientRatingBar.setRating(ORDERS.get(position).getClientRating());
            }
        }

        // The extra amount follows the price rule: hidden at 0.0, otherwise two decimals plus the
        // route currency through concatCurrency.
        if (ORDERS.get(position).getPriceAdd() == 0.0) {
            viewHolder.priceAddLayout.setVisibility(View.GONE);
        } else {
            viewHolder.priceAddLayout.setVisibility(View.VISIBLE);
            viewHolder.priceAddText.setText(context.getString(R.string.concatCurrency,
                    String.format(locale, "%.2f", ORDERS.get(position).getPriceAdd()), TordaTiaDriver.getRouteInfo().getCurrency()));
        }

        // Builds a comma-separated list of the requested options in a fixed order: empty trunk,
        // low landing, tinted, receipt, terminal, conditioner, animals, child seat. Each check
        // adds ", " only when the string already holds something. An order with tinted and child
        // seat set therefore gives the tinted text, a comma and space, then the child seat text.
        String additional = "";

        if (ORDERS.get(position).isEmptyTrunk()) {
            if (additional.isEmpty()) {
                additional = additional + context.getString(R.string.emptyTrunk);
            } else {
                additional = additional + ", " + context.getString(R.string.emptyTrunk);
            }
        }

        if (ORDERS.get(position).isLowLanding()) {
            if (additional.isEmpty()) {
                additional = additional + context.getString(R.string.lowLanding);
            } else {
                additional = additional + ", " + context.getString(R.string.lowLanding);
            }
        }

        if (ORDERS.get(position).isTinted()) {
            if (additional.isEmpty()) {
                additional = additional + context.getString(R.string.tinted);
            } else {
                additional = additional + ", " + context.getString(R.string.tinted);
            }
        }

        if (ORDERS.get(position).isReceipt()) {
            if (additional.isEmpty()) {
                additional = additional + context.getString(R.string.receipt);
            } else {
                additional = additional + ", " + context.getString(R.string.receipt);
            }
        }

        if (ORDERS.get(position).isTerminal()) {
            if (additional.isEmpty()) {
                additional = additional + context.getString(R.string.terminal);
            } else {
                additional = additional + ", " + context.getString(R.string.terminal);
            }
        }

        if (ORDERS.get(position).isConditioner()) {
            if (additional.isEmpty()) {
                additional = additional + context.getString(R.string.conditioner);
            } else {
                additional = additional + ", " + context.getString(R.string.conditioner);
            }
        }

        if (ORDERS.get(position).isAnimals()) {
            if (additional.isEmpty()) {
                additional = additional + context.getString(R.string.animals);
            } else {
                additional = additional + ", " + context.getString(R.string.animals);
            }
        }

        if (ORDERS.get(position).isChildSeat()) {
            if (additional.isEmpty()) {
                additional = additional + context.getString(R.string.childSeat);
            } else {
                additional = additional + ", " + context.getString(R.string.childSeat);
            }
        }

        // With no option set the line is hidden, so an order without extras takes no space in the
        // row.
        if (additional.isEmpty()) {
            viewHolder.additionalText.setVisibility(View.GONE);
        } else {
            viewHolder.additionalText.setVisibility(View.VISIBLE);
            viewHolder.additionalText.setText(additional);
        }

        // The discount text joins a fixed sum and a percentage, each with a leading minus. With a
        // sum of 50 and 10 percent it becomes "-", the concatCurrency text for 50.00, then ", -"
        // and the concatPercent text for 10.00. With only one of the two, only that part is shown.
        // Values of 0 or below are skipped.
        String discount = "";

        if (ORDERS.get(position).getDiscountSum() > 0.0) {
            discount = "-" + context.getResources().getString(R.string.concatCurrency, String.format(locale, "%.2f",
                    ORDERS.get(position).getDiscountSum()), TordaTiaDriver.getRouteInfo().getCurrency());
        }

        if (ORDERS.get(position).getDiscountPercent() > 0.0) {
            if (discount.isEmpty()) {
                discount = "-" + context.getResources().getString(R.string.concatPercent, String.format(locale,
                        "%.2f", ORDERS.get(position).getDiscountPercent()));
            } else {
                discount = discount + ", -" + context.getResources().getString(R.string.concatPercent, String.format(locale,
                        "%.2f", ORDERS.get(position).getDiscountPercent()));
            }
        }

        // The route's bonus text is put in front, followed by a space, only when there is a
        // discount to show. It never appears on its own.
        if (!TordaTiaDriver.getRouteInfo().getBonusOrderText().isEmpty()) {
            if (!discount.isEmpty()) {
                discount = TordaTiaDriver.getRouteInfo().getBonusOrderText() + " " + discount;
            }
        }

        if (discount.isEmpty()) {
            viewHolder.discountText.setVisibility(View.GONE);
        } else {
            viewHolder.discountText.setVisibility(View.VISIBLE);
            viewHolder.discountText.setText(discount);
        }

        // The pickup line is built as HTML so each extra part gets its own colour: an optional
        // bracketed label, then the address, then entrance, comment and note, each after a space.
        // A label "Home" with entrance 2 yields "[Home] ", the address, then the entrance string.
        // Html.fromHtml turns the font tags into coloured spans.
        String labelPart = "";
        String entrancePart = "";
        String commentPart = "";
        String notePart = "";

        if (!ORDERS.get(position).getAddressLabel().isEmpty()) {
            labelPart = "<font color=\"#0093f1\">[" + ORDERS.get(position).getAddressLabel() + "]" + "</font>" + " ";
        }

        if (!ORDERS.get(position).getEntrance().isEmpty()) {
            entrancePart = " " + "<font color=\"#51ba7b\">"
                    + context.getString(R.string.entrance, ORDERS.get(position).getEntrance()) + "</font>";
        }

        if (!ORDERS.get(position).getAddressComment().isEmpty()) {
            commentPart = " " + "<font color=\"#6a3ab2\">" + ORDERS.get(position).getAddressComment() + "</font>";
        }

        if (!ORDERS.get(position).getAddressNote().isEmpty()) {
            notePart = " " + "<font color=\"#ec0828\">" + ORDERS.get(position).getAddressNote() + "</font>";
        }

        String address = labelPart + ORDERS.get(position).getAddressFrom() + entrancePart + commentPart + notePart;
        viewHolder.addressFromText.setText(Html.fromHtml(address));

        // Up to four destinations are shown as plain text, each one hidden when its string is
        // empty.
        if (ORDERS.get(position).getAddressTo().isEmpty()) {
            viewHolder.addressToText.setVisibility(View.GONE);
        } else {
            viewHolder.addressToText.setVisibility(View.VISIBLE);
            viewHolder.addressToText.setText(ORDERS.get(position).getAddressTo());
        }

        if (ORDERS.get(position).getAddressTo2().isEmpty()) {
            viewHolder.addressTo2Text.setVisibility(View.GONE);
        } else {
            viewHolder.addressTo2Text.setVisibility(View.VISIBLE);
            viewHolder.addressTo2Text.setText(ORDERS.get(position).getAddressTo2());
        }

        if (ORDERS.get(position).getAddressTo3().isEmpty()) {
            viewHolder.addressTo3Text.setVisibility(View.GONE);
        } else {
            viewHolder.addressTo3Text.setVisibility(View.VISIBLE);
            viewHolder.addressTo3Text.setText(ORDERS.get(position).getAddressTo3());
        }

        if (ORDERS.get(position).getAddressTo4().isEmpty()) {
            viewHolder.addressTo4Text.setVisibility(View.GONE);
        } else {
            viewHolder.addressTo4Text.setVisibility(View.VISIBLE);
            viewHolder.addressTo4Text.setText(ORDERS.get(position).getAddressTo4());
        }

        return rowView;
    }

    /**
     * The new items are copied into tmp before the clear, so passing this adapter's own list still
     * works: clearing first would empty the source before addAll read it. notifyDataSetChanged
     * then makes the list view call getView again for the new content.
     */
    public void replaceOrders(List<FreeOrder> ORDERS) {
        List<FreeOrder> tmp = new ArrayList<>(ORDERS);
        this.ORDERS.clear();
        this.ORDERS.addAll(tmp);
        notifyDataSetChanged();
    }

    /**
     * Holds the child views found once per inflated row, so calls on a reused row only set values.
     */
    private static class ViewHolder {
        LinearLayout carTypeLayout, priceLayout, payTypeLayout, advanceOrderLayout, clientLayout,
                priceAddLayout, distanceLayout;
        TextView carTypeText;
        TextView taxiNameText;
        TextView advanceOrderText;
        TextView distanceText;
        TextView priceText;
        TextView payTypeText;
        TextView additionalText;
        TextView discountText;
        TextView addressFromText;
        TextView addressToText;
        TextView addressTo2Text;
        TextView addressTo3Text;
        TextView addressTo4Text;
        RatingBar clientRatingBar;
        TextView clientNumText;
        TextView priceAddText;
    }
}
