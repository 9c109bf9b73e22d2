/*
 * Shows a driver's earnings history as a strip of months, a bar chart of daily earnings seven days
 * wide, a list of one day's orders and a details dialog for each order. Four background tasks
 * fetch months, daily totals, orders and order details, and each result goes to a parser that
 * reports into a listener. Each listener clears a field list on begin, appends on each item and
 * refreshes the UI on end. initViews must run before any totals or orders arrive, because
 * updateChart and the orders listener use the chart, data set and adapter it creates. Dates go to
 * the server as day-month-year hour:minute strings built with the configuration locale.
 */
package com.tordatia.fastaxidriver.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.activity.ActivityApplication;
import com.tordatia.fastaxidriver.adapter.FinancePeriodAdapter;
import com.tordatia.fastaxidriver.adapter.OrderAdapter;
import com.tordatia.fastaxidriver.callbacks.BookingListener;
import com.tordatia.fastaxidriver.callbacks.CounterListener;
import com.tordatia.fastaxidriver.callbacks.OrderListener;
import com.tordatia.fastaxidriver.callbacks.PaymentListener;
import com.tordatia.fastaxidriver.misc.BackgroundTask;
import com.tordatia.fastaxidriver.models.ActiveOrder;
import com.tordatia.fastaxidriver.models.DailyTotal;
import com.tordatia.fastaxidriver.models.FinancePeriod;
import com.tordatia.fastaxidriver.models.FinishedOrder;
import com.tordatia.fastaxidriver.parser.DetailsParser;
import com.tordatia.fastaxidriver.parser.FinanceMonthsParser;
import com.tordatia.fastaxidriver.parser.FinanceOrdersParser;
import com.tordatia.fastaxidriver.parser.DailyTotalsParser;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Finance screen. The months request starts from onActivityCreated(). Its end builds the views and loads the last
 * month. That month's daily totals fill the chart and select the last day, and that day's orders
 * fill the list.
 */
public class FragmentFinancesDetails extends ListFragment {

    /**
     * Month periods in the order the parser reports them. Positions match the month strip adapter
     * and selectedMonth, and the last entry is the default month.
     */
    private ArrayList<FinancePeriod> months = new ArrayList<>();
    /**
     * Orders of the selected day, refilled by ordersListener and given to OrderAdapter. List item
     * positions are used as indexes into it.
     */
    private ArrayList<ActiveOrder> orders = new ArrayList<>();
    /**
     * Per-day totals of the selected month. An index here is also the bar's x value on the chart
     * and the argument of showDay.
     */
    private ArrayList<DailyTotal> dailyTotals = new ArrayList<>();
    /**
     * Bar entries rebuilt by updateChart from dailyTotals, one per index, with earnings as the bar
     * height.
     */
    private List<BarEntry> chartEntries = new ArrayList<>();
    /**
     * Created in initViews over chartEntries, so it stays null until the month list has been
     * parsed.
     */
    private BarDataSet dataSet = null;
    private BarData barData = null;

    /**
     * Index into months of the month whose days are charted. showDay reads it to get the month and
     * year of a day.
     */
    private int selectedMonth = 0;
    /**
     * Locale from the resource configuration, read in onActivityCreated and used for every number,
     * date string and month name formatted here.
     */
    private Locale local;
    private TextView dayValue;
    private TextView earningsValue;
    private BarChart chart;
    private OrderAdapter ordersAdapter;

    /**
     * Installs a back-stack handler on the host activity and inflates the layout through a theme
     * wrapper, so the views take the day or night style chosen by the city settings.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((ActivityApplication)getActivity()).setBackListener(new ActivityApplication.BackStackHandler(getActivity()));
        Context contextThemeWrapper = TordaTiaDriver.getCityInfo().isDayTheme() ? new ContextThemeWrapper(getActivity(),
                R.style.AppThemeDay) : new ContextThemeWrapper(getActivity(), R.style.AppThemeNight);
        LayoutInflater inflaterThemeWrapper = LayoutInflater.from(contextThemeWrapper);
        View view = inflaterThemeWrapper.inflate(R.layout.fragment_finances_details, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The locale is read before the months request starts, because every later formatting step
        // uses it. Views are wired only when that request ends.
        super.onActivityCreated(savedInstanceState);
        local = getResources().getConfiguration().locale;
        loadMonths();
    }

    /**
     * Wires every view once the month list is parsed: back button, order list, month strip and
     * chart, then loads the last month. All views are looked up through the activity rather than
     * the fragment's own view. Any exception during setup is logged and the remaining steps are
     * skipped, so a failed lookup leaves the later widgets unwired.
     */
    private void initViews() {
        ImageButton backButton = (ImageButton) getActivity().findViewById(R.id.backButton1);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager m = getFragmentManager();
                // Pops only when there is an entry, so an empty back stack leaves the screen as it
                // is.
                if (m.getBackStackEntryCount() > 0) m.popBackStack();
            }
        });

        try {
            dayValue = (TextView) getActivity().findViewById(R.id.dayValueTv);
            earningsValue = (TextView) getActivity().findViewById(R.id.earningsValueTv);

            // Restore previous scroll position
            int previousFirstVisibleItem = 0;
            int topOfFirstVisibleItem = 0;
            // The first visible position and its top offset are read before the adapter is
            // replaced. setSelectionFromTop below puts the list back there.
            ListView lv = getListView();
            if (lv != null) {
                previousFirstVisibleItem = lv.getFirstVisiblePosition();
                View v = getListView().getChildAt(0);
                // Offset of the first child below the list padding. A child top of 40 with padding
                // 8 gives 32, and an empty list gives 0.
                topOfFirstVisibleItem = (v == null) ? 0 : v.getTop() - getListView().getPaddingTop();

                if (this.orders != null) {
                    // A new OrderAdapter over orders is set on each initViews, and ordersListener
                    // later calls notifyDataSetChanged on it.
                    this.ordersAdapter = new OrderAdapter(getContext(), this.orders);
                    setListAdapter(this.ordersAdapter);
                }
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The clicked position indexes orders directly, and the order id found
                        // there drives the details request.
                        int selectedOrderId = orders.get(position).getId();
                        loadOrderDetails(selectedOrderId);
                    }
                });
                lv.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Returning false leaves long presses unconsumed.
                        return false;
                    }
                });
                lv.setSelectionFromTop(previousFirstVisibleItem, topOfFirstVisibleItem);
                // clearChoices drops any checked item state left from before the rebuild.
                lv.clearChoices();
                lv.requestLayout();
            }

            // The month strip is a horizontal list over months.
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            RecyclerView recyclerView = (RecyclerView) getActivity().findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(layoutManager);
            // creating the adapter object and setting it onto the recycler view
            FinancePeriodAdapter adapter = new FinancePeriodAdapter(getContext(), months);
            recyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener(new FinancePeriodAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    // The month is stored before its totals arrive, so showDay later labels days
                    // with this month. loadMonthTotals ignores any position at or past
                    // months.size().
                    selectedMonth = position;
                    if (position <= months.size()) {
                        loadMonthTotals(position);
                    }
                }
            });

            chart = (BarChart) getActivity().findViewById(R.id.chart1);
            chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry entry, Highlight highlight) {
                    // The highlight's x is the bar index in dailyTotals, not the calendar day,
                    // because updateChart places bar i at x = i.
                    int selectedDay = (int) highlight.getX();
                    showDay(selectedDay);
                }

                @Override
                public void onNothingSelected() {
                }
            });

            final DayAxisFormatter formatter = new DayAxisFormatter();
            // The settings below hide the description, legend, grid, markers and both y axes,
            // leaving only the bars, their value labels and a day axis at the bottom.
            chart.setNoDataText(getString(R.string.missingOrdersForThisPeriod));
            chart.setHighlightPerDragEnabled(false);
            chart.getDescription().setEnabled(false);
            chart.getLegend().setEnabled(false);
            chart.setDrawGridBackground(false);
            chart.setDrawMarkers(false);
            chart.getAxisRight().setEnabled(false);
            chart.getAxisLeft().setEnabled(false);
            chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            chart.getXAxis().setValueFormatter(formatter);
            chart.getXAxis().setDrawGridLines(false);
            // A minimum label step of 0.7 matches the 0.7 bar width set below, with bars at whole
            // x values.
            chart.getXAxis().setGranularity(0.7f);
            // Axis and value text colors follow the same day or night flag used for the theme in
            // onCreateView.
            if (TordaTiaDriver.getCityInfo().isDayTheme()) {
                chart.getXAxis().setTextColor(getResources().getColor(R.color.textLight));
            } else {
                chart.getXAxis().setTextColor(getResources().getColor(R.color.textDark));
            }

            // The data set starts from the empty chartEntries with no label. updateChart fills the
            // entries once daily totals arrive.
            dataSet = new BarDataSet(chartEntries, null);
            dataSet.setColor(getResources().getColor(R.color.colorGreen));
            barData = new BarData(dataSet);
            barData.setValueTextSize(18f);
            if (TordaTiaDriver.getCityInfo().isDayTheme()) {
                barData.setValueTextColor(getResources().getColor(R.color.textLight));
            } else {
                barData.setValueTextColor(getResources().getColor(R.color.textDark));
            }
            barData.setBarWidth(0.7f);
            chart.setData(barData);
            chart.invalidate();
            // Equal minimum and maximum visible ranges of 7 fix the viewport at seven bars, so a
            // longer month scrolls sideways.
            chart.setVisibleXRangeMinimum(7);
            chart.setVisibleXRangeMaximum(7);

            // With no months nothing is loaded, and the chart keeps its no-data text.
            if (!months.isEmpty()) {
                selectedMonth = months.size() - 1;
                loadMonthTotals(months.size() - 1); // Loading last month by default
            }
        } catch (Exception e) {
            Log.e("FragmentFinancesDetails", e.toString());
        }
    }

    /**
     * Rebuilds the bars from dailyTotals, redraws, and selects the last day. Bar i gets x = i and
     * the height of that day's earnings, so totals for days 3, 7 and 9 sit at x 0, 1 and 2 and the
     * axis shows 03, 07 and 09. It runs from dailyTotalsListener.onEnd and relies on chart,
     * dataSet and barData from initViews. A failure while redrawing is logged, and the day
     * selection still runs.
     */
    private void updateChart() {
        chartEntries.clear();
        for (int i = 0; i < dailyTotals.size(); i++) {
            float eValue = (float) dailyTotals.get(i).getEarnings();
            chartEntries.add(new BarEntry(i, eValue));
        }
        try {
            // One x-axis label per day total.
            chart.getXAxis().setLabelCount(dailyTotals.size());
            // The data set recalculates from the refilled entries, then the data is emptied and
            // the set added back before the chart is notified, so the chart redraws from the new
            // entries.
            dataSet.notifyDataSetChanged();
            barData.clearValues();
            barData.addDataSet(dataSet);
            chart.notifyDataSetChanged();
            chart.invalidate();
            // The range is applied again after the data change so the seven-bar window holds for
            // the new data.
            chart.setVisibleXRangeMinimum(7);
            chart.setVisibleXRangeMaximum(7);
        } catch (Exception e) {
            Log.e("FragmentFinancesDetails", e.toString());
        }
        // Selects the newest day. With no totals the index is -1, and showDay returns without
        // loading orders.
        showDay(dailyTotals.size() - 1);
    }

    /**
     * Loads the orders of one charted day and shows its date, order count and earnings. Nothing
     * happens unless the index is inside dailyTotals and selectedMonth is non-negative. The
     * total's day string is parsed as an integer, so it must be numeric. It is combined with the
     * selected month's month and year into a whole-day window from 00:00 to 23:59.
     */
    private void showDay(int selectedDay) {
        if (selectedDay >= dailyTotals.size() || selectedDay < 0 || selectedMonth < 0) {
            return;
        }
        int month = months.get(selectedMonth).getMonth();
        int year = months.get(selectedMonth).getYear();
        int day = Integer.parseInt(dailyTotals.get(selectedDay).getDay());
        int ordersCount = dailyTotals.get(selectedDay).getOrdersCount();
        double ordersPrice = dailyTotals.get(selectedDay).getEarnings();

        // Day 5 and month 3 give 05-03-, then the year, then 00:00. The end string has the same
        // prefix with 23:59.
        String timeFrom = String.format(local, "%02d", day) + "-" + String.format(local, "%02d", month) + "-" + String.valueOf(year) + " 00:00";
        String timeTo = String.format(local, "%02d", day) + "-" + String.format(local, "%02d", month) + "-" + String.valueOf(year) + " 23:59";
        // Orders are requested before the labels are set, and even when the labels below are
        // skipped.
        loadOrders(timeFrom, timeTo);

        // Labels change only for a positive day and month; otherwise they keep the previous day's
        // text.
        if (day > 0 && month > 0) {
            // The text is the padded day, the short month name, then the order count and its
            // label.
            String dateValue = String.format(local, "%02d", day) + " " + formatMonth(month) + ": " + String.valueOf(ordersCount) + " " + getString(R.string.ordersCount);
            dayValue.setText(dateValue);
            // Earnings have two decimals and the route currency, so 1234.5 prints as 1234.50 with
            // the decimal separator of local.
            String eValue = String.format(local, "%.2f",ordersPrice) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
            earningsValue.setText(eValue);
        }
    }

    /**
     * Turns an x-axis value into the two-digit day label of the bar at that index. The float is
     * truncated to an index into dailyTotals, and values past the end give an empty label. The day
     * string is parsed as a float and printed without decimals, zero-padded to two characters, so
     * day 7 becomes 07.
     */
    public class DayAxisFormatter implements IAxisValueFormatter {

        DayAxisFormatter() {
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            int index = (int) value;
            if (index >= dailyTotals.size()) {
                return "";
            }
            float day = Float.parseFloat(dailyTotals.get(index).getDay());
            return String.format(local, "%02.0f", day);
        }
    }

    /**
     * Returns the locale's short name for a month number from 1 to 12. Calendar months start at 0,
     * hence month - 1. The day is set to 1 so that a current day of 31 cannot roll a shorter
     * month, such as month 4, into the next one. Only the month is formatted, so the year left in
     * the calendar does not matter.
     */
    private String formatMonth(int month) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        SimpleDateFormat monthDateFormat = new SimpleDateFormat("MMM", local);
        return monthDateFormat.format(cal.getTime());
    }

    /**
     * Shows one finished order in an alert dialog: a bold numbered title, car and payment badges,
     * addresses, options, discount, commissions and the driver's net total. A null order is
     * ignored. The custom layout is inflated before the builder receives it, but its views are
     * looked up through the dialog only after show(). Amounts are printed with two decimals and
     * the route currency.
     */
    @SuppressLint("InflateParams")
    private void showOrderDialog(FinishedOrder order) {
        if (order == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = null;
        if (inflater != null) {
            customView = inflater.inflate(R.layout.dialog_order_details, null);
        }
        TextView myMsg = new TextView(getContext());
        myMsg.setPadding(10,10,10,10);
        myMsg.setGravity(Gravity.CENTER);
        Typeface typeface = TypefaceUtils.load(getContext().getAssets(),"fonts/Roboto-Bold.ttf");
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(getString(R.string.concatOrder, String.valueOf(order.getId())));
        // The bold font spans the whole title, and its length comes from formatting the same title
        // string again.
        ssb.setSpan (new CalligraphyTypefaceSpan(typeface), 0, getString(R.string.concatOrder,
                String.valueOf(order.getId())).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        myMsg.setText(ssb, TextView.BufferType.SPANNABLE);
        myMsg.setTextSize(22);
        builder.setCustomTitle(myMsg);
        builder.setView(customView);
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        // show() comes before the lookups below so that the buttons and the inflated custom view
        // can be found through the dialog.
        dialog.show();
        Button okButton = (Button)dialog.findViewById(android.R.id.button1);
        okButton.setTextSize(18);
        // Removing the transformation method shows the close label in its own letter case instead
        // of any all-caps button style.
        okButton.setTransformationMethod(null);
        Button button2 = (Button)dialog.findViewById(android.R.id.button2);
        button2.setTextSize(18);
        Button button3 = (Button)dialog.findViewById(android.R.id.button3);
        button3.setTextSize(18);

        LinearLayout carTypeLL = (LinearLayout) dialog.findViewById(R.id.carTypeLL);
        TextView carTypeTv= (TextView) dialog.findViewById(R.id.carTypeTv);
        LinearLayout paymentTypeLL = (LinearLayout) dialog.findViewById(R.id.payTypeLL);
        TextView paymentTypeTv= (TextView) dialog.findViewById(R.id.payTypeTv);
        TextView taxiNameTv= (TextView) dialog.findViewById(R.id.taxiNameTv);
        LinearLayout advanceOrderLL = (LinearLayout) dialog.findViewById(R.id.advanceOrderLL);
        TextView advanceOrderTv= (TextView) dialog.findViewById(R.id.advanceOrderTv);
        TextView distanceTv= (TextView) dialog.findViewById(R.id.distanceTv);
        TextView priceTv= (TextView) dialog.findViewById(R.id.priceTv);
        LinearLayout clientLayout = (LinearLayout) dialog.findViewById(R.id.clientLL);
        TextView clientNumberTv= (TextView) dialog.findViewById(R.id.clientNumTv);
        RatingBar ratingBar = (RatingBar) dialog.findViewById(R.id.clientRatingBar);
        LinearLayout priceAddLayout = (LinearLayout) dialog.findViewById(R.id.priceAddLL);
        TextView priceAddTv= (TextView) dialog.findViewById(R.id.priceAddTv);
        TextView orderTime= (TextView) dialog.findViewById(R.id.orderTimeTv);
        TextView additionalTv= (TextView) dialog.findViewById(R.id.additionalTv);
        TextView discountTv= (TextView) dialog.findViewById(R.id.discountTv);
        TextView clientAddressTv= (TextView) dialog.findViewById(R.id.addressFromTv);
        TextView addressToTv= (TextView) dialog.findViewById(R.id.addressToTv);
        TextView addressTo2Tv= (TextView) dialog.findViewById(R.id.addressTo2Tv);
        TextView addressTo3Tv= (TextView) dialog.findViewById(R.id.addressTo3Tv);
        TextView addressTo4Tv= (TextView) dialog.findViewById(R.id.addressTo4Tv);

        TextView commissionIdsTv = (TextView) dialog.findViewById(R.id.commissionIdsTv);
        TextView commissionAggregatorTv = (TextView) dialog.findViewById(R.id.commissionAggregatorTv);
        TextView totalTv = (TextView) dialog.findViewById(R.id.totalAmountTv);

        // Car type codes pick the badge color. Codes 1 to 4 each have a color, 5 to 7 share dark
        // blue, 8 to 11 share green, and any other code is grey.
        int taxiType = order.getCarType();
        switch (taxiType) {
            case 1:
                carTypeLL.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                break;
            case 2:
                carTypeLL.setBackgroundColor(getResources().getColor(R.color.colorBlue));
                break;
            case 3:
                carTypeLL.setBackgroundColor(getResources().getColor(R.color.colorPurple));
                break;
            case 4:
                carTypeLL.setBackgroundColor(getResources().getColor(R.color.colorRed));
                break;
            case 5:
            case 6:
            case 7:
                carTypeLL.setBackgroundColor(getResources().getColor(R.color.colorDarkBlue));
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                carTypeLL.setBackgroundColor(getResources().getColor(R.color.colorGreen));
                break;
            default:
                carTypeLL.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                break;
        }
        carTypeTv.setText(order.getCarTypeName());

        // Pay types 0 to 3 set both color and label. Any other value leaves the badge as the
        // layout defines it.
        int payType = order.getPayType();
        switch (payType) {
            case 0:
                paymentTypeLL.setBackgroundColor(getResources().getColor(R.color.colorBrown));
                paymentTypeTv.setText(getString(R.string.cash));
                break;
            case 1:
                paymentTypeLL.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                paymentTypeTv.setText(getString(R.string.creditCard));
                break;
            case 2:
                paymentTypeLL.setBackgroundColor(getResources().getColor(R.color.colorPurple));
                paymentTypeTv.setText(getString(R.string.bonus));
                break;
            case 3:
                paymentTypeLL.setBackgroundColor(getResources().getColor(R.color.colorOrange));
                paymentTypeTv.setText(getString(R.string.nonCash));
                break;
        }
        taxiNameTv.setText(order.getTaxiName());

        // Advance orders show their scheduled time in an extra row; other orders hide that row.
        if (!order.isAdvanceOrder()) {
            advanceOrderLL.setVisibility(View.GONE);
        } else {
            advanceOrderLL.setVisibility(View.VISIBLE);
            advanceOrderTv.setText(order.getOrderTime());
        }

        distanceTv.setText(getString(R.string.concatDistance, String.format(local, "%.2f", order.getDistance())));
        priceTv.setText(getString(R.string.concatCurrency, String.format(local, "%.2f", order.getPrice()), TordaTiaDriver.getRouteInfo().getCurrency()));

        // The client row is hidden when there is no number. The rating bar is hidden for a rating
        // of 0, which is treated as unrated.
        if (order.getClientNumber().isEmpty()) {
            clientLayout.setVisibility(View.GONE);
        } else {
            clientLayout.setVisibility(View.VISIBLE);
            clientNumberTv.setText(order.getClientNumber());
            if (order.getClientRating() == 0) {
                ratingBar.setVisibility(View.GONE);
            } else {
                ratingBar.setVisibility(View.VISIBLE);
                ratingBar.setRating(order.getClientRating());
            }
        }
        // The surcharge row appears only for a non-zero priceAdd.
        if (order.getPriceAdd() == 0) {
            priceAddLayout.setVisibility(View.GONE);
        } else {
            priceAddLayout.setVisibility(View.VISIBLE);
            priceAddTv.setText(getString(R.string.concatCurrency, String.format(local, "%.2f", order.getPriceAdd()), TordaTiaDriver.getRouteInfo().getCurrency()));
        }
        // Builds a comma-separated list of requested options in a fixed order: empty trunk, low
        // landing, tinted, receipt, terminal, conditioner, animals, child seat. Each set flag
        // appends its label, with a comma only after the first one. Tinted plus animals gives the
        // tinted label, a comma, then the animals label.
        String additional = "";

        if (order.isEmptyTrunk()) {
            if (additional.isEmpty()) {
                additional += getString(R.string.emptyTrunk);
            } else {
                additional += ", " + getString(R.string.emptyTrunk);
            }
        }
        if (order.isLowLanding()) {
            if (additional.isEmpty()) {
                additional += getString(R.string.lowLanding);
            } else {
                additional += ", " + getString(R.string.lowLanding);
            }
        }
        if (order.isTinted()) {
            if (additional.isEmpty()) {
                additional += getString(R.string.tinted);
            } else {
                additional += ", " + getString(R.string.tinted);
            }
        }
        if (order.isReceipt()) {
            if (additional.isEmpty()) {
                additional += getString(R.string.receipt);
            } else {
                additional += ", " + getString(R.string.receipt);
            }
        }
        if (order.isTerminal()) {
            if (additional.isEmpty()) {
                additional += getString(R.string.terminal);
            } else {
                additional += ", " + getString(R.string.terminal);
            }
        }
        if (order.isConditioner()) {
            if (additional.isEmpty()) {
                additional += getString(R.string.conditioner);
            } else {
                additional += ", " + getString(R.string.conditioner);
            }
        }
        if (order.isAnimals()) {
            if (additional.isEmpty()) {
                additional += getString(R.string.animals);
            } else {
                additional += ", " + getString(R.string.animals);
            }
        }
        if (order.isChildSeat()) {
            if (additional.isEmpty()) {
                additional += getString(R.string.childSeat);
            } else {
                additional += ", " + getString(R.string.childSeat);
            }
        }

        orderTime.setText(order.getOrderTime());
        // The options row is hidden when no option is set.
        if (additional.isEmpty()) {
            additionalTv.setVisibility(View.GONE);
        } else {
            additionalTv.setVisibility(View.VISIBLE);
            additionalTv.setText(additional);
        }


        // Discount text joins a fixed amount and a percentage, each prefixed by a minus. An amount
        // of 50 and 10 percent give -50.00 with the currency, then a comma and -10.00 in the
        // percent format. Values of zero or below add nothing.
        String discount = "";
        if (order.getDiscount() > 0.0) {
            discount = "-"+ getResources().getString(R.string.concatCurrency, String.format(local, "%.2f", order.getDiscount()), TordaTiaDriver.getRouteInfo().getCurrency());
        }
        if (order.getDiscountPercent() > 0.0) {
            if (discount.isEmpty()) {
                discount = "-" + getResources().getString(R.string.concatPercent, String.format(local, "%.2f", order.getDiscountPercent()));
            } else {
                discount += ", -" + getResources().getString(R.string.concatPercent, String.format(local, "%.2f", order.getDiscountPercent()));
            }
        }
        // The route's bonus text goes in front only when that text exists, some discount was built
        // and the order asks for the label.
        if (!TordaTiaDriver.getRouteInfo().getBonusOrderText().isEmpty() && !discount.isEmpty()) {
            if (order.showsDiscountLabel()) {
                discount = TordaTiaDriver.getRouteInfo().getBonusOrderText() + " " + discount;
            }
        }
        if (discount.isEmpty()) {
            discountTv.setVisibility(View.GONE);
        } else {
            discountTv.setVisibility(View.VISIBLE);
            discountTv.setText(discount);
        }

        // The pickup line is HTML: an optional colored zone in brackets before the address, then
        // optional colored entrance and extra text after it. Empty parts add nothing, and
        // Html.fromHtml turns the font tags into colored spans.
        String zoneText = order.getZone().isEmpty() ? "" : "<font color=\"#0093f1\">[" + order.getZone() + "]</font> ";
        String entranceText = order.getEntrance().isEmpty() ? "" : " <font color=\"#51ba7b\">" + getString(R.string.entrance, order.getEntrance()) + "</font>";
        String extraText = order.getAddressExtra().isEmpty() ? "" : " <font color=\"#6a3ab2\">" + order.getAddressExtra() + "</font>";
        String clientAddress = zoneText + order.getAddressFrom() + entranceText + extraText;
        clientAddressTv.setText(Html.fromHtml(clientAddress));

        // There are up to four destinations, and each row is hidden when its address is empty.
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

        // Each commission row shows the sum of base and extra, and appears when either part is
        // positive.
        if (order.getIdsCommission() > 0 || order.getIdsCommissionExtra() > 0) {
            commissionIdsTv.setVisibility(View.VISIBLE);
            double ids = order.getIdsCommission() + order.getIdsCommissionExtra();
            String text = String.format(local,"%.2f", ids) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
            commissionIdsTv.setText(getString(R.string.idsCommission, text));
        } else {
            commissionIdsTv.setVisibility(View.GONE);
        }

        if (order.getAggregatorCommission() > 0 || order.getAggregatorCommissionExtra() > 0) {
            commissionAggregatorTv.setVisibility(View.VISIBLE);
            double ag = order.getAggregatorCommission() + order.getAggregatorCommissionExtra();
            String text = String.format(local,"%.2f", ag) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
            commissionAggregatorTv.setText(getString(R.string.aggregatorCommission, text));
        } else {
            commissionAggregatorTv.setVisibility(View.GONE);
        }

        // The net total is the price minus both commissions and their extras; priceAdd and
        // discount are not taken into account. A price of 100 with commissions 10 and 5 and extras
        // 2 and 0 gives 83.00.
        double total = order.getPrice() - order.getIdsCommission() - order.getIdsCommissionExtra()
                - order.getAggregatorCommission() - order.getAggregatorCommissionExtra();
        String text = String.format(local,"%.2f", total) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
        totalTv.setText(getString(R.string.totalAmount, text));

    }

    /**
     * Starts an orders request for the given window strings. Above Honeycomb the task runs on
     * BackgroundTask.THREAD_POOL_EXECUTOR; otherwise it starts with execute(). A rejected task is
     * logged and the request is dropped, so the list stays as it was.
     */
    private void loadOrders(String timeFrom, String timeTo) {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                new OrdersTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, timeFrom, timeTo);
            } else {
                new OrdersTask().execute(timeFrom, timeTo);
            }
        } catch (RejectedExecutionException e) {
            Log.e("FragmentFinancesDetails", e.toString());
        }
    }

    /**
     * Starts the month list request with the same executor choice and rejection handling as
     * loadOrders.
     */
    private void loadMonths() {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                new MonthsTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
            } else {
                new MonthsTask().execute();
            }
        } catch (RejectedExecutionException e) {
            Log.e("FragmentFinancesDetails", e.toString());
        }
    }

    /**
     * Requests daily totals for the whole month at position. An empty month list, or a position at
     * or past its size, does nothing. The window runs from the 1st at 00:00 to the month's last
     * day at 23:59.
     */
    private void loadMonthTotals(int position) {
        if (!months.isEmpty() && position < months.size()) {
            FinancePeriod period = months.get(position);
            Calendar ca = Calendar.getInstance();
            // Calendar months are zero-based. Day 1 is set so the current day of month cannot push
            // the calendar into the next month before getActualMaximum.
            ca.set(Calendar.MONTH, period.getMonth() - 1);
            ca.set(Calendar.YEAR, period.getYear());
            ca.set(Calendar.DAY_OF_MONTH, 1);
            // The last day depends on month and year: month 4 gives 30, and month 2 gives 28 or
            // 29.
            int maxDay = ca.getActualMaximum(Calendar.DAY_OF_MONTH);
            String timeFrom = "01-" + String.format(local, "%02d", period.getMonth()) + "-" + String.valueOf(period.getYear()) + " 00:00";
            String timeTo = String.format(local, "%02d", maxDay) + "-" + String.format(local, "%02d", period.getMonth()) + "-" + String.valueOf(period.getYear()) + " 23:59";

            try {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                    new DailyTotalsTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, timeFrom, timeTo);
                } else {
                    new DailyTotalsTask().execute(timeFrom, timeTo);
                }
            } catch (RejectedExecutionException e) {
                Log.e("FragmentFinancesDetails", e.toString());
            }
        }
    }

    /**
     * Requests the details of one order. The id travels as a string and is parsed back inside the
     * task, with the same executor choice and rejection handling as loadOrders.
     */
    private void loadOrderDetails(int id) {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                new OrderDetailsTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, String.valueOf(id));
            } else {
                new OrderDetailsTask().execute(String.valueOf(id));
            }
        } catch (RejectedExecutionException e) {
            Log.e("FragmentFinancesDetails", e.toString());
        }
    }

    /**
     * Rebuilds months from the parser's callbacks: begin clears, each month is appended, and end
     * builds the views. Because onEnd calls initViews, each completed months parse rewires all
     * views and reloads the last month.
     */
    private final CounterListener monthsListener = new CounterListener() {
        @Override
        public void onBegin() {
            months.clear();
        }

        @Override
        public void onMonth(int month, int year) {
            months.add(new FinancePeriod(month, year));
        }

        @Override
        public void onEnd() {
            initViews();
        }
    };

    /**
     * Fetches the month list from the profile. Unlike the other tasks, it does not check the
     * network first.
     */
    private class MonthsTask extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return TordaTiaDriver.getProfile().getFinanceMonths();
        }

        @Override
        protected void onPostExecute(String result) {
            // A null or empty result still ends in initViews, which needs the fragment attached.
            if (FragmentFinancesDetails.this.isAdded()) {
                FinanceMonthsParser.parse(result, monthsListener);
            }
        }
    }

    /**
     * Collects one DailyTotal per day reported by the parser, clearing the old ones first. onEnd
     * redraws the chart and selects the last day.
     */
    private final PaymentListener dailyTotalsListener = new PaymentListener() {
        @Override
        public void onBegin() {
            dailyTotals.clear();
        }

        @Override
        public void onDay(String day, int ordersCount, double price) {
            dailyTotals.add(new DailyTotal(day, ordersCount, price));
        }

        @Override
        public void onEnd() {
            updateChart();
        }
    };

    /**
     * Fetches totals for a time window and returns null without a request when offline. A null or
     * empty result, or a detached fragment, skips parsing, so the chart keeps its previous month.
     */
    private class DailyTotalsTask extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            if (!TordaTiaDriver.isNetworkAvailable()) {
                return null;
            }
            return TordaTiaDriver.getProfile().getDailyTotals(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            if ((result != null) && !result.isEmpty() && FragmentFinancesDetails.this.isAdded()) {
                DailyTotalsParser.parse(result, dailyTotalsListener);
            }
        }
    }

    /**
     * Collects the day's orders into orders, which the list adapter displays. onEnd tells the
     * adapter created in initViews to refresh.
     */
    private final OrderListener ordersListener = new OrderListener() {
        @Override
        public void onBegin() {
            orders.clear();
        }

        @Override
        public void onOrder(int id, String datetime, double price, int status) {
            orders.add(new ActiveOrder(id, datetime, price, status));
        }

        @Override
        public void onEnd() {
            ordersAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Fetches a day's orders for a window and returns null when offline. Null, empty or detached
     * cases skip parsing, so the list keeps its earlier orders.
     */
    private class OrdersTask extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            if (!TordaTiaDriver.isNetworkAvailable()) {
                return null;
            }
            return TordaTiaDriver.getProfile().getOrders(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            if ((result != null) && !result.isEmpty() && FragmentFinancesDetails.this.isAdded()) {
                FinanceOrdersParser.parse(result, ordersListener);
            }
        }
    }

    /**
     * Packs every detail field from the parser into a FinishedOrder, in the constructor's
     * parameter order, and opens the dialog for it.
     */
    private final BookingListener orderDetailsListener = new BookingListener() {
        @Override
        public void onOrderDetails(int orderId, String carTypeName, boolean isAdvanceOrder, boolean discountLabel, int paymentType, String taxiName,
                      String orderTime, boolean isEmptyTrunk, boolean isLowLanding, boolean isTinted, boolean isReceipt,
                      boolean isTerminal, boolean isConditioner, boolean isAnimals, boolean isChildSeat, String addressExtra, double distance,
                      String zoneName, String address, String addressTo, String addressTo2, String addressTo3, String addressTo4, String entranceNum,
                      String clientNumber, double price, double priceAdd, double discount, double discountPercent, double idsCommission,
                      int carType, float clientRating, double aggregatorCommission, double idsCommissionExtra, double aggregatorCommissionExtra) {
            FinishedOrder order = new FinishedOrder(orderId, carTypeName, isAdvanceOrder, discountLabel, paymentType, taxiName, orderTime, isEmptyTrunk,
                    isLowLanding, isTinted, isReceipt, isTerminal, isConditioner, isAnimals, isChildSeat, addressExtra,
                    distance, zoneName, address, addressTo, addressTo2, addressTo3, addressTo4, entranceNum, clientNumber,
                    price, priceAdd, discount, discountPercent, idsCommission, carType, clientRating, aggregatorCommission, idsCommissionExtra, aggregatorCommissionExtra);
            showOrderDialog(order);
        }
    };

    /**
     * Fetches one order's details by the id string passed in and returns null when offline.
     * Parsing, and with it the dialog, happens only for a non-empty result while the fragment is
     * attached.
     */
    private class OrderDetailsTask extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            if (!TordaTiaDriver.isNetworkAvailable()) {
                return null;
            }
            return TordaTiaDriver.getProfile().getOrderDetails(Integer.parseInt(params[0]));
        }

        @Override
        protected void onPostExecute(String result) {
            if ((result != null) && !result.isEmpty() && FragmentFinancesDetails.this.isAdded()) {
                DetailsParser.parse(result, orderDetailsListener);
            }
        }
    }

}
