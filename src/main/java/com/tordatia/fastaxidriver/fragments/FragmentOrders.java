/*
 * Shows the free orders held by ServiceFreeOrders as a list and lets the driver take one by
 * picking a time interval in a details dialog. onActivityCreated wires up the filter button and
 * the list, copies the service's orders into the orders field and colours the filter icon. onStart
 * registers two broadcast receivers, which onDestroy unregisters: a "FREE_ORDERS" broadcast clears
 * or refills the shown list, and a "THEME" broadcast rebuilds the view in the new theme. Picking
 * an interval runs TakeOrderTask and broadcasts an "ORDERS_DATA" remove for that order. Coming
 * back from the filters screen recolours the filter icon.
 */
package com.tordatia.fastaxidriver.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.adapter.FreeOrderAdapter;
import com.tordatia.fastaxidriver.dialogs.DialogFilters;
import com.tordatia.fastaxidriver.misc.BackgroundTask;
import com.tordatia.fastaxidriver.models.FreeOrder;
import com.tordatia.fastaxidriver.services.ServiceFreeOrders;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

/**
 * The orders field is the one list that the adapter and the item click handler both read. It is
 * never reassigned after the constructor, only cleared and refilled in place, so both always see
 * the same contents.
 */
public class FragmentOrders extends ListFragment {

    /**
     * Looked up in the activity's view tree rather than in this fragment's layout, so the hosting
     * activity's layout must contain R.id.filterButton.
     */
    private ImageButton filterButton;

    /**
     * A null receiver field means that receiver is currently not registered; onStart and onDestroy
     * rely on this.
     */
    private FreeOrdersReceiver freeOrdersReceiver = null;
    private ThemeReceiver themeReceiver = null;
    /**
     * Stays null until loadOrders, refreshOrders or clearOrders first builds an adapter over the
     * orders list.
     */
    private FreeOrderAdapter ordersAdapter = null;
    private ArrayList<FreeOrder> orders;

    public FragmentOrders() {
        orders = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating through a themed context makes the layout's theme attributes resolve to the
        // day or night style picked from the city info. ThemeReceiver's detach and attach runs
        // this again, so a theme change shows up here.
        Context context;
        if (TordaTiaDriver.getCityInfo().isDayTheme()) {
            context = new ContextThemeWrapper(getActivity(), R.style.AppThemeDay);
        } else {
            context = new ContextThemeWrapper(getActivity(), R.style.AppThemeNight);
        }
        LayoutInflater localInflater = LayoutInflater.from(context);
        return localInflater.inflate(R.layout.fragment_orders, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If the activity layout has no view with this id, findViewById returns null and the next
        // line throws.
        filterButton = (ImageButton) getActivity().findViewById(R.id.filterButton);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFilters();
            }
        });

        loadOrders();
        // Must run after filterButton is assigned above, because updateFilterIcon draws on it.
        updateFilterIcon();
    }

    @Override
    public void onStart() {

        super.onStart();

        // The null checks keep repeated calls from registering a second receiver. onDestroy() sets the
        // fields back to null so the next call registers again.
        if (freeOrdersReceiver == null) {
            freeOrdersReceiver = new FreeOrdersReceiver();
            // Only broadcasts from senders holding BROADCAST_PERMISSION are delivered. The null
            // scheduler means onReceive runs on the main thread, so the list changes below happen
            // on the UI thread.
            getActivity().registerReceiver(freeOrdersReceiver, new IntentFilter("FREE_ORDERS"), TordaTiaDriver.BROADCAST_PERMISSION, null);
        }
        if (themeReceiver == null) {
            themeReceiver = new ThemeReceiver();
            getActivity().registerReceiver(themeReceiver, new IntentFilter("THEME"), TordaTiaDriver.BROADCAST_PERMISSION, null);
        }
    }

    @Override
    public void onDestroy() {

        // Every receiver registered in onStart() has to be unregistered here, or it stays registered on
        // the host context after this fragment is gone.
        if (themeReceiver != null) {
            getActivity().unregisterReceiver(themeReceiver);
            themeReceiver = null;
        }
        if (freeOrdersReceiver != null) {
            getActivity().unregisterReceiver(freeOrdersReceiver);
            freeOrdersReceiver = null;
        }
        super.onDestroy();
    }

    private class ThemeReceiver extends BroadcastReceiver {

        // Detaches and re-attaches the fragment so that the new theme is applied
        @Override
        public void onReceive(Context context, Intent intent) {
            // Detaching tears down this fragment's view and attaching builds it again, which makes
            // onCreateView read isDayTheme afresh.
            getFragmentManager().beginTransaction()
                    .detach(FragmentOrders.this)
                    .attach(FragmentOrders.this)
                    .commit();
        }
    }

    private class FreeOrdersReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts are acted on only while getCurrentTab() returns exactly 2. With any other
            // value the list is left as it is.
            if (TordaTiaDriver.getCurrentTab() == 2) {
                try {
                    // The extra has the same key as the action. Only "clear" and "update" are
                    // acted on, and any other value is ignored. A missing extra makes the switch
                    // on a null string throw, and the catch below only logs that.
                    String callAction = intent.getStringExtra("FREE_ORDERS");
                    Log.d("FragmentOrders", "Got receiver: " + callAction);
                    switch (callAction) {
                        case "clear":
                            clearOrders();
                            break;
                        case "update":
                            refreshOrders();
                            break;
                    }
                } catch (Exception e) {
                    Log.e("FragmentOrders", e.toString());
                }
            }
        }
    }

    /**
     * Sends an "ORDERS_DATA" broadcast asking that the order with this id be removed; the id
     * travels as a decimal string. From API 12, FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in
     * stopped packages get it as well.
     */
    private void sendRemoveBroadcast(int orderId) {
        Intent clearTrips = new Intent();
        if (Build.VERSION.SDK_INT >= 12) {
            clearTrips.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        clearTrips.setAction("ORDERS_DATA");
        clearTrips.putExtra("ORDERS_DATA", "remove");
        clearTrips.putExtra("id", String.valueOf(orderId));
        getActivity().sendBroadcast(clearTrips);
    }

    /**
     * Handles the "update" broadcast. If no adapter exists yet, it only wraps the current contents
     * of orders in a new adapter without reading the service. Otherwise it refills orders from
     * ServiceFreeOrders and hands that same list to the adapter.
     */
    private void refreshOrders() {

        if (ordersAdapter == null) {
            ordersAdapter = new FreeOrderAdapter(getContext(), orders);
            setListAdapter(ordersAdapter);
        } else {
            try {
                // Clearing first means an order that has left the service's list also leaves the
                // screen, rather than piling up alongside the new ones.
                orders.clear();
                // As in loadOrders, a null list from the service leaves the shown list empty.
                if (ServiceFreeOrders.getOrders() != null) orders.addAll(ServiceFreeOrders.getOrders());
                // The adapter gets the same list object it was built with, now holding the
                // refreshed contents.
                ordersAdapter.replaceOrders(orders);
            } catch (Exception e) {
                Log.d("FragmentOrders", e.toString());
            }
        }

    }

    /**
     * Handles the "clear" broadcast by emptying only the shown list, then telling the adapter to
     * redraw. The service's own list is untouched, so the next load or refresh shows those orders
     * again.
     */
    private void clearOrders() {

        if (ordersAdapter == null) {
            ordersAdapter = new FreeOrderAdapter(getContext(), orders);
            setListAdapter(ordersAdapter);
        } else {
            try {
                orders.clear();
                ordersAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                Log.d("FragmentOrders", e.toString());
            }
        }

    }

    /**
     * Copies the service's current orders into the shared list, builds a fresh adapter over it
     * that replaces any earlier one, and attaches the list listeners. getListView throws
     * IllegalStateException if the content view is not ready, and the catch at the end only logs
     * it, so in that case the list keeps the copied orders with no adapter or listeners set.
     */
    private void loadOrders() {

        orders.clear();
        if (ServiceFreeOrders.getOrders() != null) orders.addAll(ServiceFreeOrders.getOrders());

        try {

            ListView listFreeOrders = getListView();

            if (listFreeOrders != null) {

                if (orders != null) {
                    ordersAdapter = new FreeOrderAdapter(getContext(), orders);
                    setListAdapter(ordersAdapter);
                }
                registerForContextMenu(listFreeOrders);

                listFreeOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The clicked position is used directly as an index into orders, the list
                        // the adapter was built on.
                        showOrderDialog(orders.get(i));
                    }
                });
                listFreeOrders.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Returning false leaves the long press unconsumed.
                        return false;
                    }
                });

                listFreeOrders.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int i) {

                    }

                    @Override
                    public void onScroll(AbsListView absListView, int i, int i1, int i2) {

                    }
                });

                listFreeOrders.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });
            }

        } catch (Exception e) {
            Log.d("FragmentOrders", e.toString());
        }
    }

    /**
     * Builds a themed dialog for one order and fills it from the order's fields. Each optional row
     * is hidden when its value is zero or empty. Tapping an interval in the grid takes the order,
     * and the reject button just closes the dialog.
     */
    @SuppressLint("InflateParams")
    private void showOrderDialog(final FreeOrder order) {

        // The grid shows the values of getFreeIntervals(). The click handler reads the same list
        // by position to get the chosen interval.
        ArrayAdapter intervalsAdapter = new ArrayAdapter<>(getContext(), R.layout.list_item_simple, TordaTiaDriver.getFreeIntervals());
        // Each amount below is formatted with this locale, so the decimal separator follows the
        // device. For example, 12.5 with "%.2f" becomes "12.50", or "12,50" in a comma-decimal
        // locale.
        Locale locale = getContext().getResources().getConfiguration().locale;

        final Dialog orderDialog;

        if (TordaTiaDriver.getCityInfo().isDayTheme()) {
            orderDialog = new Dialog(getContext(), R.style.AppThemeDialogDay);
        } else {
            orderDialog = new Dialog(getContext(), R.style.AppThemeDialogNight);
        }

        // requestFeature has to come before setContentView, because the platform throws if a
        // window feature is requested after content is added.
        orderDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        orderDialog.setContentView(R.layout.dialog_take_free_order);

        orderDialog.show();
        // The window spans the full screen width, and its height follows the dialog's content.
        orderDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        LinearLayout carTypeLayout = (LinearLayout) orderDialog.findViewById(R.id.carTypeLL);
        TextView carTypeTv = (TextView) orderDialog.findViewById(R.id.carTypeTv);
        LinearLayout payTypeLayout = (LinearLayout) orderDialog.findViewById(R.id.payTypeLL);
        TextView payTypeTv = (TextView) orderDialog.findViewById(R.id.payTypeTv);
        TextView taxiNameTv = (TextView) orderDialog.findViewById(R.id.taxiNameTv);
        LinearLayout advanceOrderLayout = (LinearLayout) orderDialog.findViewById(R.id.advanceOrderLL);
        TextView advanceOrderTv = (TextView) orderDialog.findViewById(R.id.advanceOrderTv);
        LinearLayout distanceLayout = (LinearLayout) orderDialog.findViewById(R.id.distanceLL);
        TextView distanceTv = (TextView) orderDialog.findViewById(R.id.distanceTv);
        LinearLayout priceLayout = (LinearLayout) orderDialog.findViewById(R.id.priceLL);
        TextView priceTv = (TextView) orderDialog.findViewById(R.id.priceTv);
        LinearLayout clientLayout = (LinearLayout) orderDialog.findViewById(R.id.clientLL);
        TextView clientNumTv = (TextView) orderDialog.findViewById(R.id.clientNumTv);
        RatingBar clientRatingBar = (RatingBar) orderDialog.findViewById(R.id.clientRatingBar);
        LinearLayout priceAddLayout = (LinearLayout) orderDialog.findViewById(R.id.priceAddLL);
        TextView priceAddTv = (TextView) orderDialog.findViewById(R.id.priceAddTv);
        TextView additionalTv = (TextView) orderDialog.findViewById(R.id.additionalTv);
        TextView discountTv = (TextView) orderDialog.findViewById(R.id.discountTv);
        TextView addressFromTv = (TextView) orderDialog.findViewById(R.id.addressFromTv);
        TextView addressToTv = (TextView) orderDialog.findViewById(R.id.addressToTv);
        TextView addressTo2Tv = (TextView) orderDialog.findViewById(R.id.addressTo2Tv);
        TextView addressTo3Tv = (TextView) orderDialog.findViewById(R.id.addressTo3Tv);
        TextView addressTo4Tv = (TextView) orderDialog.findViewById(R.id.addressTo4Tv);

        // Colours the car type strip by code: 1 accent, 2 blue, 3 purple, 4 red, 5 to 7 dark blue,
        // 8 to 11 green, and any other value grey. For example, car type 9 falls into the 8 to 11
        // group and gets green.
        switch (order.getCarType()) {
            case 1:
                carTypeLayout.setBackgroundColor(getContext().getResources().getColor(R.color.colorAccent));
                break;
            case 2:
                carTypeLayout.setBackgroundColor(getContext().getResources().getColor(R.color.colorBlue));
                break;
            case 3:
                carTypeLayout.setBackgroundColor(getContext().getResources().getColor(R.color.colorPurple));
                break;
            case 4:
                carTypeLayout.setBackgroundColor(getContext().getResources().getColor(R.color.colorRed));
                break;
            case 5:
            case 6:
            case 7:
                carTypeLayout.setBackgroundColor(getContext().getResources().getColor(R.color.colorDarkBlue));
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                carTypeLayout.setBackgroundColor(getContext().getResources().getColor(R.color.colorGreen));
                break;
            default:
                carTypeLayout.setBackgroundColor(getContext().getResources().getColor(R.color.colorGrey));
        }
        carTypeTv.setText(order.getCarTypeName());

        // Pay types 0 to 3 each set both a colour and a label. For any other value, the strip and
        // text keep whatever the layout resource gives them.
        switch (order.getPayType()) {
            case 0:
                payTypeLayout.setBackgroundColor(getContext().getResources().getColor(R.color.colorBrown));
                payTypeTv.setText(getContext().getString(R.string.cash));
                break;
            case 1:
                payTypeLayout.setBackgroundColor(getContext().getResources().getColor(R.color.colorAccent));
                payTypeTv.setText(getContext().getString(R.string.creditCard));
                break;
            case 2:
                payTypeLayout.setBackgroundColor(getContext().getResources().getColor(R.color.colorPurple));
                payTypeTv.setText(getContext().getString(R.string.bonus));
                break;
            case 3:
                payTypeLayout.setBackgroundColor(getContext().getResources().getColor(R.color.colorOrange));
                payTypeTv.setText(getContext().getString(R.string.nonCash));
                break;
        }
        taxiNameTv.setText(order.getTaxiName());
        // The taxi name colour must be a string Color.parseColor accepts, such as "#RRGGBB", or it
        // throws IllegalArgumentException. By then show() has already run, so the dialog would
        // stay on screen only partly filled in.
        taxiNameTv.setTextColor(Color.parseColor(order.getTaxiNameColor()));

        if (!order.isAdvanceOrder()) {
            advanceOrderLayout.setVisibility(View.GONE);
        } else {
            advanceOrderLayout.setVisibility(View.VISIBLE);
            advanceOrderTv.setText(order.getAdvanceOrderInfo());
        }

        // A distance of exactly 0 hides the row. Otherwise it is rounded to two places, for
        // example 3.456 becomes "3.46", and inserted into the concatDistance string.
        if (order.getDistance() == 0) {
            distanceLayout.setVisibility(View.GONE);
        } else {
            distanceLayout.setVisibility(View.VISIBLE);
            distanceTv.setText(getContext().getString(R.string.concatDistance, String.format(locale, "%.2f", order.getDistance())));
        }

        // The price row follows the same rule as distance, but formats through concatCurrency with
        // the currency taken from the route info.
        if (order.getPrice() == 0) {
            priceLayout.setVisibility(View.GONE);
        } else {
            priceLayout.setVisibility(View.VISIBLE);
            priceTv.setText(getContext().getString(R.string.concatCurrency, String.format(locale, "%.2f", order.getPrice()),
                    TordaTiaDriver.getRouteInfo().getCurrency()));
        }

        // An empty client number hides the whole client block, rating included. The rating bar
        // shows only when the number is present and the rating is not 0.
        if (order.getClientNumber().isEmpty()) {
            clientLayout.setVisibility(View.GONE);
        } else {
            clientLayout.setVisibility(View.VISIBLE);
            clientNumTv.setText(order.getClientNumber());

            if (order.getClientRating() == 0) {
                clientRatingBar.setVisibility(View.GONE);
            } else {
                clientRatingBar.setVisibility(View.VISIBLE);
                clientRatingBar.setRating(order.getClientRating());
            }
        }

        // The surcharge row follows the same zero-hides and two-decimal currency rule as the
        // price.
        if (order.getPriceAdd() == 0) {
            priceAddLayout.setVisibility(View.GONE);
        } else {
            priceAddLayout.setVisibility(View.VISIBLE);
            priceAddTv.setText(getContext().getString(R.string.concatCurrency, String.format(locale, "%.2f", order.getPriceAdd()),
                    TordaTiaDriver.getRouteInfo().getCurrency()));
        }

        // Builds a comma-separated list of the order's extra requirements in a fixed order: trunk,
        // low landing, tinted, receipt, terminal, conditioner, animals, child seat. Each label is
        // preceded by ", " unless it is the first one, so an order flagged tinted and child seat
        // shows the tinted label, a comma, then the child seat label.
        String additional = "";
        if (order.isEmptyTrunk()) {
            if (additional.isEmpty()) {
                additional += getContext().getString(R.string.emptyTrunk);
            } else {
                additional += ", " + getContext().getString(R.string.emptyTrunk);
            }
        }
        if (order.isLowLanding()) {
            if (additional.isEmpty()) {
                additional += getContext().getString(R.string.lowLanding);
            } else {
                additional += ", " + getContext().getString(R.string.lowLanding);
            }
        }
        if (order.isTinted()) {
            if (additional.isEmpty()) {
                additional += getContext().getString(R.string.tinted);
            } else {
                additional += ", " + getContext().getString(R.string.tinted);
            }
        }
        if (order.needsReceipt()) {
            if (additional.isEmpty()) {
                additional += getContext().getString(R.string.receipt);
            } else {
                additional += ", " + getContext().getString(R.string.receipt);
            }
        }
        if (order.needsTerminal()) {
            if (additional.isEmpty()) {
                additional += getContext().getString(R.string.terminal);
            } else {
                additional += ", " + getContext().getString(R.string.terminal);
            }
        }
        if (order.needsConditioner()) {
            if (additional.isEmpty()) {
                additional += getContext().getString(R.string.conditioner);
            } else {
                additional += ", " + getContext().getString(R.string.conditioner);
            }
        }
        if (order.withAnimals()) {
            if (additional.isEmpty()) {
                additional += getContext().getString(R.string.animals);
            } else {
                additional += ", " + getContext().getString(R.string.animals);
            }
        }
        if (order.needsChildSeat()) {
            if (additional.isEmpty()) {
                additional += getContext().getString(R.string.childSeat);
            } else {
                additional += ", " + getContext().getString(R.string.childSeat);
            }
        }

        // When no flag is set the text view is hidden, not shown empty.
        if (additional.isEmpty()) {
            additionalTv.setVisibility(View.GONE);
        } else {
            additionalTv.setVisibility(View.VISIBLE);
            additionalTv.setText(additional);
        }

        // The discount text joins a fixed amount and a percentage, each with a leading minus sign,
        // amount first. For example, amount 5 and percent 10 give "-" plus concatCurrency("5.00",
        // currency), then ", -" plus concatPercent("10.00"). A value of 0 or below leaves its part
        // out.
        String discountInfo = "";
        if (order.getDiscountAmount() > 0) {
            discountInfo += "-" + getContext().getResources().getString(R.string.concatCurrency,
                    String.format(locale, "%.2f", order.getDiscountAmount()), TordaTiaDriver.getRouteInfo().getCurrency());
        }
        if (order.getDiscountPercent() > 0) {
            if (discountInfo.isEmpty()) {
                discountInfo += "-" + getContext().getResources().getString(R.string.concatPercent,
                        String.format(locale, "%.2f", order.getDiscountPercent()));
            } else {
                discountInfo += ", -" + getContext().getResources().getString(R.string.concatPercent,
                        String.format(locale, "%.2f", order.getDiscountPercent()));
            }
        }
        // The route's discount prefix is added only when both the prefix and the discount text are
        // non-empty, so a prefix never appears on its own.
        if (!TordaTiaDriver.getRouteInfo().getDiscountPrefix().isEmpty() && !discountInfo.isEmpty()) {
            discountInfo = TordaTiaDriver.getRouteInfo().getDiscountPrefix() + " " + discountInfo;
        }
        if (discountInfo.isEmpty()) {
            discountTv.setVisibility(View.GONE);
        } else {
            discountTv.setVisibility(View.VISIBLE);
            discountTv.setText(discountInfo);
        }

        // Each address detail that is present is wrapped in a font tag with its own colour. The
        // curbside goes in brackets before the pickup address, and the entrance, house block and
        // building follow it. The joined string is rendered as HTML on the next lines.
        String curbside = "";
        String entrance = "";
        String houseblock = "";
        String building = "";

        if (!order.getCurbside().isEmpty()) {
            curbside = "<font color=\"#0093f1\">[" + order.getCurbside() + "]</font> ";
        }
        if (!order.getEntrance().isEmpty()) {
            entrance = " <font color=\"#51ba7b\">" + getContext().getString(R.string.entrance,
                    order.getEntrance()) + "</font>";
        }
        if (!order.getHouseBlock().isEmpty()) {
            houseblock = " <font color=\"#6a3ab2\">" + order.getHouseBlock() + "</font>";
        }
        if (!order.getBuilding().isEmpty()) {
            building = " <font color=\"#ec0828\">" + order.getBuilding() + "</font>";
        }

        String addressInfo = curbside + order.getAddressFrom() + entrance + houseblock + building;
        addressFromTv.setText(Html.fromHtml(addressInfo));
        // Up to four destination addresses each get a row, and a row is hidden when its address is
        // empty.
        if (order.getAddressTo().isEmpty()) {
            addressToTv.setVisibility(View.GONE);
        } else {
            addressToTv.setVisibility(View.VISIBLE);
            addressToTv.setText(order.getAddressTo());
        }
        if (order.getAddressTo2().isEmpty()) {
            addressTo2Tv.setVisibility(View.GONE);
        } else {
            addressTo2Tv.setVisibility(View.VISIBLE);
            addressTo2Tv.setText(order.getAddressTo2());
        }
        if (order.getAddressTo3().isEmpty()) {
            addressTo3Tv.setVisibility(View.GONE);
        } else {
            addressTo3Tv.setVisibility(View.VISIBLE);
            addressTo3Tv.setText(order.getAddressTo3());
        }
        if (order.getAddressTo4().isEmpty()) {
            addressTo4Tv.setVisibility(View.GONE);
        } else {
            addressTo4Tv.setVisibility(View.VISIBLE);
            addressTo4Tv.setText(order.getAddressTo4());
        }

        GridView freeOrderIntervals = (GridView) orderDialog.findViewById(R.id.takeFreeOrderIntervals);
        freeOrderIntervals.setAdapter(intervalsAdapter);
        freeOrderIntervals.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                int orderId = order.getId();
                // The grid position indexes the same getFreeIntervals() list that fed the grid
                // adapter.
                int selectedInterval = TordaTiaDriver.getFreeIntervals().get(position);
                // takeOrder only starts a background task, so the dialog is dismissed and the
                // remove broadcast is sent right away, without waiting for takeFreeOrder's result.
                // If the executor rejects the task, the order is still removed by the broadcast.
                takeOrder(orderId, selectedInterval);
                orderDialog.dismiss();
                sendRemoveBroadcast(orderId);
            }
        });
        freeOrderIntervals.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        Button rejectButton = (Button) orderDialog.findViewById(R.id.rejectButton);
        // Removing the transformation method turns off the button's default all-caps styling, so
        // the label shows as written.
        rejectButton.setTransformationMethod(null);
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orderDialog.dismiss();
            }
        });
    }

    private void openFilters() {

        Intent openFilters = new Intent(getActivity(), DialogFilters.class);
        // 110 is the same request code checked in onActivityResult(int, int, Intent) below.
        startActivityForResult(openFilters, 110);
    }

    // The filter icon colour reflects which order filters are active
    private void updateFilterIcon() {

        // Reads the five filter flags from the current settings on every call. That is why
        // onActivityResult can simply call this again after the filters screen closes.
        boolean radiusEnabled = TordaTiaDriver.getSettings().isRadiusEnabled();
        boolean paymentEnabled = TordaTiaDriver.getSettings().isPaymentEnabled();
        boolean priceEnabled = TordaTiaDriver.getSettings().isPriceEnabled();
        boolean startSectorEnabled = TordaTiaDriver.getSettings().isStartSectorEnabled();
        boolean endSectorEnabled = TordaTiaDriver.getSettings().isEndSectorEnabled();

        // Precedence: yellow only when the radius filter is the sole filter. The payment or price
        // filter gives green, even if a sector filter is on too. A start or end sector filter
        // alone gives purple. Anything else gives grey.
        if (radiusEnabled && !paymentEnabled && !priceEnabled && !startSectorEnabled && !endSectorEnabled) {
            filterButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_filter_yellow));
        } else {
            if (paymentEnabled || priceEnabled) {
                filterButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_filter_green));
            } else {
                if (startSectorEnabled || endSectorEnabled) {
                    filterButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_filter_purple));
                } else {
                    filterButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_filter_grey));
                }
            }
        }
    }

    /**
     * params[0] is the order id and params[1] the chosen interval, both passed as decimal strings
     * by takeOrder and parsed back to ints here. Since they come from String.valueOf on ints, they
     * always parse.
     */
    private class TakeOrderTask extends BackgroundTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            int orderId = Integer.parseInt(params[0]);
            int selectedInterval = Integer.parseInt(params[1]);
            return TordaTiaDriver.getProfile().takeFreeOrder(orderId, selectedInterval);
        }
    }

    private void takeOrder(int orderId, int selectedInterval) {

        // Above API 11 the task goes to the shared thread pool executor so it can run alongside
        // other tasks; older versions use the default execute(). A rejected task is only logged
        // here.
        int apiVersion = Build.VERSION.SDK_INT;
        try {
            if (apiVersion > 11) {
                new TakeOrderTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR,
                        String.valueOf(orderId), String.valueOf(selectedInterval));
            } else {
                new TakeOrderTask().execute(String.valueOf(orderId), String.valueOf(selectedInterval));
            }
        } catch (RejectedExecutionException rx) {
            Log.e("FragmentOrders", rx.toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 110, the filters screen, is handled. The result code is not checked,
        // so the icon is recomputed whether the filters were saved or the screen was cancelled.
        if (requestCode == 110) {

            updateFilterIcon();
        }
    }
}
