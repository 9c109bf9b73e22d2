/*
 * Drives the driver's taximeter screen. It shows the running distance, time and price, lets the
 * driver pick a price sector and extra services before a trip, and starts, pauses and finishes the
 * meter. Pressing start builds a tariff in TordaTiaDriver, either from the selected sector plus
 * the chosen extras or from a saved order, and then starts ServiceTaximeter. Progress comes back
 * through TAXIMETER_DATA broadcasts: their "started" and "stopped" actions switch the controls,
 * and their numbers refresh the displays. Global flags in TordaTiaDriver (started, paused, saved
 * and current filter) decide on every resume which controls are enabled. The extra-service choices
 * live in static flags, so they survive the view being rebuilt, for example when a THEME broadcast
 * re-attaches the fragment to apply the day or night style.
 */
package com.tordatia.fastaxidriver.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.storage.TaximeterStore;
import com.tordatia.fastaxidriver.dialogs.DialogFinishTaximeter;
import com.tordatia.fastaxidriver.models.OrderDetails;
import com.tordatia.fastaxidriver.services.ServiceGpsData;
import com.tordatia.fastaxidriver.services.ServiceTaximeter;

import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Apart from the static extra-service flags, all meter status lives outside this class: in
 * TordaTiaDriver, in the service's broadcasts and in TaximeterStore. A rebuilt view can therefore
 * restore its display from those sources.
 */
public class TaximeterFragment extends Fragment {

    /**
     * Display views and controls are found through the activity in setupViews. They stay null
     * until onActivityCreated has run, and every method that touches them depends on that order.
     */
    private TextView distanceView;
    private TextView timeView;
    private TextView priceView;

    private ImageView inOutImage;

    private Spinner priceSpinner;
    private Button additionalButton;

    private RelativeLayout pauseResumeLayout;
    private ImageView pauseResumeImage;
    private TextView pauseResumeText;

    private RelativeLayout startStopLayout;
    private ImageView startStopImage;
    private TextView startStopText;

    /**
     * A null receiver means it is not registered. onStart registers a receiver only when it is
     * null, and onDestroy unregisters it and resets it to null, so each receiver is registered at
     * most once per instance.
     */
    private TaximeterReceiver taximeterReceiver = null;
    private ThemeReceiver themeReceiver = null;

    /**
     * Static, so the extra-service choices outlive this fragment's view and instance. They are
     * written when the dialog is closed with its positive button, replaced by the saved order's
     * values in updateTaximeterFromTrip, and cleared when the meter reports "stopped".
     * startTaximeterFromSelectedPrice reads them to decide which fees go into the tariff.
     */
    private static boolean emptyTrunkChecked;
    private static boolean lowLandingChecked;
    private static boolean tintedChecked;
    private static boolean receiptChecked;
    private static boolean conditionerChecked;
    private static boolean terminalChecked;
    private static boolean animalsChecked;
    private static boolean childSeatChecked;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate with the day or night theme
        Context context = TordaTiaDriver.getCityInfo().isDayTheme() ? new ContextThemeWrapper(getActivity(), R.style.AppThemeDay) : new ContextThemeWrapper(getActivity(), R.style.AppThemeNight);
        // The inflater must come from the wrapped context, not the one passed in, or the chosen
        // day or night style would not reach the inflated widgets.
        LayoutInflater localInflater = LayoutInflater.from(context);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return localInflater.inflate(R.layout.fragment_taximeter, container, false);

    }

    /**
     * View setup waits until here because setupViews finds widgets through
     * getActivity().findViewById. That lookup only sees this layout once it sits in the activity's
     * hierarchy, after onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupViews();
    }

    /**
     * Receivers are registered on start but removed only in onDestroy. They therefore keep
     * delivering while the fragment is stopped or its view is detached, and the null checks
     * prevent a second registration when onStart runs again.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (taximeterReceiver == null) {
            taximeterReceiver = new TaximeterReceiver();
            // Only broadcasts from senders holding TordaTiaDriver.BROADCAST_PERMISSION are
            // delivered. Meter progress and the started and stopped actions arrive through this
            // action name.
            getActivity().registerReceiver(taximeterReceiver, new IntentFilter("TAXIMETER_DATA"), TordaTiaDriver.BROADCAST_PERMISSION, null);
        }

        if (themeReceiver == null) {
            themeReceiver = new ThemeReceiver();
            getActivity().registerReceiver(themeReceiver, new IntentFilter("THEME"), TordaTiaDriver.BROADCAST_PERMISSION, null);
        }
    }

    /**
     * Receivers are unregistered before super.onDestroy, while getActivity() is still available.
     * Destroying the fragment also stops ServiceTaximeter, so leaving the screen for good ends the
     * meter; a detach and attach for a theme change never reaches this method.
     */
    @Override
    public void onDestroy() {
        if (themeReceiver != null) {
            getActivity().unregisterReceiver(themeReceiver);
            themeReceiver = null;
        }

        if (taximeterReceiver != null) {
            getActivity().unregisterReceiver(taximeterReceiver);
            taximeterReceiver = null;
        }

        getActivity().stopService(new Intent(getContext(), ServiceTaximeter.class));

        super.onDestroy();
    }

    /**
     * Control states are derived again from the global flags each time the fragment becomes
     * visible, because the meter can start or stop while the screen is in the background.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Price choice stays open only for a new trip: there must be no saved order, the meter
        // must not be running, and the route info must allow choosing. In every other case the
        // spinner is locked. If a current order filter exists, the spinner moves to the sector
        // whose id matches that filter's sector id; with no match, the selection stays as it was.
        if (TordaTiaDriver.getSavedFilter() == null && (!TordaTiaDriver.isTaximeterStarted())) {
            if (TordaTiaDriver.getRouteInfo().isPriceSelectionAllowed()) {
                priceSpinner.setEnabled(true);
            } else {
                priceSpinner.setEnabled(false);
            }
        } else {
            priceSpinner.setEnabled(false);
            if (TordaTiaDriver.getCurrentFilter() != null) {
                for (int i = 0; i < TordaTiaDriver.getSectors().size(); i++) {
                    if (TordaTiaDriver.getSectors().get(i).getId() == TordaTiaDriver.getCurrentFilter().getSectorId()) {
                        priceSpinner.setSelection(i);
                        break;
                    }
                }
            }
        }

        // The extras button follows the same rule as the spinner, because its choices feed the
        // same tariff that is built on start.
        if (TordaTiaDriver.getSavedFilter() == null && (!TordaTiaDriver.isTaximeterStarted())) {
            if (TordaTiaDriver.getRouteInfo().isPriceSelectionAllowed()) {
                additionalButton.setEnabled(true);
            } else {
                additionalButton.setEnabled(false);
            }
        } else {
            additionalButton.setEnabled(false);
        }

        Log.d("FragmentTaximeter", "started = " + TordaTiaDriver.isTaximeterStarted());
        // The button's look mirrors the global started flag: red with the finish label while
        // running, green with the start label otherwise.
        if (TordaTiaDriver.isTaximeterStarted()) {
            startStopLayout.setBackgroundResource(R.drawable.button_red);
            // Setting a background resource can replace the view's padding with the drawable's
            // own, so padding is reset to zero after every background change.
            startStopLayout.setPadding(0, 0, 0, 0);
            startStopImage.setImageResource(R.drawable.icon_stop);
            startStopText.setText(getContext().getString(R.string.finish));

        } else {
            startStopLayout.setBackgroundResource(R.drawable.button_green);
            startStopLayout.setPadding(0, 0, 0, 0);
            startStopImage.setImageResource(R.drawable.icon_start);
            startStopText.setText(getContext().getString(R.string.start));
        }
    }

    /**
     * Looks up every control through the activity, fills the price spinner, wires the click
     * listeners and puts initial values in the displays. The initial enabling here does not check
     * the started flag; onResume applies the full rule right after.
     */
    private void setupViews() {
        priceSpinner = (Spinner) getActivity().findViewById(R.id.pricesSpinner);
        // Spinner entries are the sector names in the order of TordaTiaDriver.getSectors(), so a
        // spinner position is also an index into that list. startTaximeterFromSelectedPrice and
        // onResume both rely on this.
        String[] spinnerPrices = new String[TordaTiaDriver.getSectors().size()];
        for (int i = 0; i < TordaTiaDriver.getSectors().size(); i++) {
            spinnerPrices[i] = TordaTiaDriver.getSectors().get(i).getName();
        }
        ArrayAdapter<String> priceAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, spinnerPrices);
        priceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        priceSpinner.setAdapter(priceAdapter);
        if (TordaTiaDriver.getSavedFilter() == null && (TordaTiaDriver.getRouteInfo().isPriceSelectionAllowed())) {
            priceSpinner.setEnabled(true);
        } else {
            priceSpinner.setEnabled(false);
        }

        additionalButton = (Button) getActivity().findViewById(R.id.pricesAdditionalButton);
        // A null transformation method shows the label as written instead of the button's default
        // all-caps transform.
        additionalButton.setTransformationMethod(null);
        additionalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAdditionalServicesDialog();
            }
        });
        if (TordaTiaDriver.getSavedFilter() == null && (TordaTiaDriver.getRouteInfo().isPriceSelectionAllowed())) {
            additionalButton.setEnabled(true);
        } else {
            additionalButton.setEnabled(false);
        }

        distanceView = (TextView) getActivity().findViewById(R.id.distanceTv);
        timeView = (TextView) getActivity().findViewById(R.id.timeTv);
        priceView = (TextView) getActivity().findViewById(R.id.taximeterPriceTv);
        inOutImage = (ImageView) getActivity().findViewById(R.id.taximeterInOutImg);

        pauseResumeImage = (ImageView) getActivity().findViewById(R.id.pauseResumeButtonImg);
        pauseResumeText = (TextView) getActivity().findViewById(R.id.pauseResumeButtonTv);
        pauseResumeLayout = (RelativeLayout) getActivity().findViewById(R.id.pauseResumeButton);
        // When pausing is not allowed, the pause control is hidden but still gets its click
        // listener; onPauseResumeClicked checks the same rule again before acting.
        if (!TordaTiaDriver.getRouteInfo().isPauseAllowed()) {
            pauseResumeLayout.setVisibility(View.GONE);
        } else {
            pauseResumeLayout.setVisibility(View.VISIBLE);
            // Icon and label show the action the next tap will perform: resume while paused, pause
            // while running.
            if (TordaTiaDriver.isTaximeterPaused()) {
                pauseResumeImage.setImageResource(R.drawable.icon_taximeter_resume);
                pauseResumeText.setText(getContext().getString(R.string.resume));
            } else {
                pauseResumeImage.setImageResource(R.drawable.icon_taximeter_pause);
                pauseResumeText.setText(getContext().getString(R.string.pause));
            }
        }
        pauseResumeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPauseResumeClicked();
            }
        });

        startStopImage = (ImageView) getActivity().findViewById(R.id.startStopButtonImg);
        startStopText = (TextView) getActivity().findViewById(R.id.startStopButtonTv);
        startStopLayout = (RelativeLayout) getActivity().findViewById(R.id.startStopButton);
        startStopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onStartStopClicked();
            }
        });

        // Before a trip, the displays show zeros. While the meter runs, they are restored from the
        // stored tariff so a rebuilt view does not start blank. The price stays 0 until the next
        // TAXIMETER_DATA broadcast supplies one.
        if (!TordaTiaDriver.isTaximeterStarted()) {
            setDistance(0.00d);
            setOutCityVisible(false);
            setTime(0);
            setPrice(0.00d);
        } else {
            // Total distance is the sum of the tracked distance parts
            setDistance(TordaTiaDriver.getTariff().getCityDistance() + TordaTiaDriver.getTariff().getOutCityDistance() + TordaTiaDriver.getTariff().getOutCityTransitDistance() + TordaTiaDriver.getTariff().getCityTransitDistance());
            // The out-of-city marker is shown when ServiceGpsData reports that the car is outside
            // the city.
            setOutCityVisible(!ServiceGpsData.isInCity());
            setTime(TordaTiaDriver.getTariff().getTravelTimeSeconds());
            setPrice(0.00d);
        }
    }

    /**
     * Each checkbox is disabled and greyed when the current profile does not offer that service;
     * otherwise it starts from its static flag. Choices are committed only by the positive button,
     * so closing with back or a tap outside leaves the flags unchanged.
     */
    private void showAdditionalServicesDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_prices_additional, null);

        TextView title = new TextView(getContext());
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        // The bold face is applied as a span from 0 to the title string's length, so the whole
        // title uses that font.
        Typeface tf = TypefaceUtils.load(getContext().getAssets(), "fonts/Roboto-Bold.ttf");
        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(tf);
        SpannableStringBuilder titleText = new SpannableStringBuilder();
        titleText.append(getContext().getString(R.string.additionalServices));
        titleText.setSpan(typefaceSpan, 0, getContext().getString(R.string.additionalServices).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(titleText, TextView.BufferType.SPANNABLE);
        title.setTextSize(22f);
        dialogBuilder.setCustomTitle(title);

        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);

        // Unavailable services skip the restore step, so their box keeps the layout's initial
        // state and the driver cannot change it.
        final CheckBox emptyTrunkCheckBox = (CheckBox) dialogView.findViewById(R.id.emptyTrunkCheckBox);
        if (!TordaTiaDriver.getCurrentProfile().isEmptyTrunkAvailable()) {
            emptyTrunkCheckBox.setEnabled(false);
            emptyTrunkCheckBox.setTextColor(getResources().getColor(R.color.colorGrey));
        } else {
            emptyTrunkCheckBox.setChecked(emptyTrunkChecked);
        }
        final CheckBox lowLandingCheckBox = (CheckBox) dialogView.findViewById(R.id.lowLandingCheckBox);
        if (!TordaTiaDriver.getCurrentProfile().isLowLandingAvailable()) {
            lowLandingCheckBox.setEnabled(false);
            lowLandingCheckBox.setTextColor(getResources().getColor(R.color.colorGrey));
        } else {
            lowLandingCheckBox.setChecked(lowLandingChecked);
        }
        final CheckBox tintedCheckBox = (CheckBox) dialogView.findViewById(R.id.tintedCheckBox);
        if (!TordaTiaDriver.getCurrentProfile().isTintedAvailable()) {
            tintedCheckBox.setEnabled(false);
            tintedCheckBox.setTextColor(getResources().getColor(R.color.colorGrey));
        } else {
            tintedCheckBox.setChecked(tintedChecked);
        }
        final CheckBox receiptCheckBox = (CheckBox) dialogView.findViewById(R.id.receiptCheckBox);
        if (!TordaTiaDriver.getCurrentProfile().hasReceipt()) {
            receiptCheckBox.setEnabled(false);
            receiptCheckBox.setTextColor(getResources().getColor(R.color.colorGrey));
        } else {
            receiptCheckBox.setChecked(receiptChecked);
        }
        final CheckBox conditionerCheckBox = (CheckBox) dialogView.findViewById(R.id.conditionerCheckBox);
        if (!TordaTiaDriver.getCurrentProfile().hasConditioner()) {
            conditionerCheckBox.setEnabled(false);
            conditionerCheckBox.setTextColor(getResources().getColor(R.color.colorGrey));
        } else {
            conditionerCheckBox.setChecked(conditionerChecked);
        }
        final CheckBox terminalCheckBox = (CheckBox) dialogView.findViewById(R.id.terminalCheckBox);
        if (!TordaTiaDriver.getCurrentProfile().hasTerminal()) {
            terminalCheckBox.setEnabled(false);
            terminalCheckBox.setTextColor(getResources().getColor(R.color.colorGrey));
        } else {
            terminalCheckBox.setChecked(terminalChecked);
        }
        final CheckBox animalsCheckBox = (CheckBox) dialogView.findViewById(R.id.animalsCheckBox);
        if (!TordaTiaDriver.getCurrentProfile().hasAnimals()) {
            animalsCheckBox.setEnabled(false);
            animalsCheckBox.setTextColor(getResources().getColor(R.color.colorGrey));
        } else {
            animalsCheckBox.setChecked(animalsChecked);
        }
        final CheckBox childSeatCheckBox = (CheckBox) dialogView.findViewById(R.id.childSeatCheckBox);
        if (!TordaTiaDriver.getCurrentProfile().hasChildSeat()) {
            childSeatCheckBox.setEnabled(false);
            childSeatCheckBox.setTextColor(getResources().getColor(R.color.colorGrey));
        } else {
            childSeatCheckBox.setChecked(childSeatChecked);
        }

        dialogBuilder.setPositiveButton(
                getContext().getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // All eight flags are copied here, including those of disabled boxes,
                        // which take whatever state their box shows.
                        emptyTrunkChecked = emptyTrunkCheckBox.isChecked();
                        lowLandingChecked = lowLandingCheckBox.isChecked();
                        tintedChecked = tintedCheckBox.isChecked();
                        receiptChecked = receiptCheckBox.isChecked();
                        conditionerChecked = conditionerCheckBox.isChecked();
                        terminalChecked = terminalCheckBox.isChecked();
                        animalsChecked = animalsCheckBox.isChecked();
                        childSeatChecked = childSeatCheckBox.isChecked();

                        dialog.dismiss();
                    }
                }
        );
        // Cancelling only dismisses the dialog, so changes made before cancelling are dropped.
        dialogBuilder.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }
        );
        // Button views are looked up after show() because the dialog builds its content only then.
        // button1, button2 and button3 are the positive, negative and neutral slots.
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
        Button btnPositive = (Button) alertDialog.findViewById(android.R.id.button1);
        btnPositive.setTextSize(18.0f);
        btnPositive.setTransformationMethod(null);
        Button btnNegative = (Button) alertDialog.findViewById(android.R.id.button2);
        btnNegative.setTextSize(18.0f);
        Button btnNeutral = (Button) alertDialog.findViewById(android.R.id.button3);
        btnNeutral.setTextSize(18.0f);
    }

    /**
     * Handles the main button. While the meter runs, it asks for confirmation before finishing;
     * otherwise it prepares the tariff and starts the service. The started flag is not set here:
     * it becomes true when the "started" broadcast reaches TaximeterReceiver.
     */
    private void onStartStopClicked() {
        if (TordaTiaDriver.isTaximeterStarted()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            TextView title = new TextView(getContext());
            title.setPadding(10, 10, 10, 10);
            title.setGravity(Gravity.CENTER);
            Typeface tf = TypefaceUtils.load(getContext().getAssets(), "fonts/Roboto-Bold.ttf");
            CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(tf);
            SpannableStringBuilder titleText = new SpannableStringBuilder();
            titleText.append(getContext().getString(R.string.finishTravel));
            titleText.setSpan(typefaceSpan, 0, getContext().getString(R.string.finishTravel).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            title.setText(titleText, TextView.BufferType.SPANNABLE);
            title.setTextSize(22f);
            dialogBuilder.setCustomTitle(title);
            dialogBuilder.setMessage(getContext().getString(R.string.finishTravelQ));
            dialogBuilder.setNegativeButton(getContext().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialogBuilder.setPositiveButton(getContext().getString(R.string.finish), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The order id falls back to 0 when the trip did not come from a saved order,
                    // so the finish screen always receives an int extra.
                    int orderId = 0;
                    if (TordaTiaDriver.getSavedFilter() != null)
                        orderId = TordaTiaDriver.getSavedFilter().getOrderId();

                    // The service is stopped before the finish screen opens.
                    // FLAG_ACTIVITY_NEW_TASK together with MULTIPLE_TASK starts
                    // DialogFinishTaximeter in a task of its own.
                    TaximeterFragment.this.getActivity().stopService(new Intent(TaximeterFragment.this.getContext(), ServiceTaximeter.class));
                    dialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setClass(TaximeterFragment.this.getActivity(), DialogFinishTaximeter.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    intent.putExtra("orderId", orderId);
                    TaximeterFragment.this.startActivity(intent);
                }
            });
            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
            // Message and button views are fetched after show() so their text size and colour can
            // be set. The positive button is coloured red to match the finish action.
            TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
            messageText.setTextSize(18.0f);
            Button btnPositive = (Button) alertDialog.findViewById(android.R.id.button1);
            btnPositive.setTextSize(18.0f);
            btnPositive.setTransformationMethod(null);
            btnPositive.setTextColor(getContext().getResources().getColor(R.color.colorRed));
            Button btnNegative = (Button) alertDialog.findViewById(android.R.id.button2);
            btnNegative.setTextSize(18.0f);
            btnNegative.setTransformationMethod(null);
            Button btnNeutral = (Button) alertDialog.findViewById(android.R.id.button3);
            btnNeutral.setTextSize(18.0f);
        } else {
            // A pending order filter is promoted to the saved filter and cleared as current. From
            // here on, the saved filter marks a trip started from an order, and onResume locks the
            // price controls while it is set.
            if (TordaTiaDriver.getCurrentFilter() != null) {
                TordaTiaDriver.setSavedFilter(TordaTiaDriver.getCurrentFilter());
                TordaTiaDriver.setCurrentFilter(null);
            }
            // Without a saved order, the tariff comes from the spinner's sector and the extras
            // flags; with one, it is rebuilt from the order's own values.
            if (TordaTiaDriver.getSavedFilter() == null) {
                startTaximeterFromSelectedPrice();
            } else {
                updateTaximeterFromTrip();
            }

            // When the saved order has no route target (both coordinates exactly 0.0), a
            // CLEAR_ROUTE broadcast is sent. On API 12 and later, FLAG_INCLUDE_STOPPED_PACKAGES
            // lets receivers in stopped apps get it too.
            if (TordaTiaDriver.getSavedFilter() != null && TordaTiaDriver.getSavedFilter().getRouteLatitude() == 0.0 && TordaTiaDriver.getSavedFilter().getRouteLongitude() == 0.0) {
                Intent mapIntent = new Intent();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    mapIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                }
                mapIntent.setAction("CLEAR_ROUTE");
                getActivity().sendBroadcast(mapIntent);
            }

            // The service is started only after the tariff has been stored in TordaTiaDriver. The
            // "isResume" extra is the string "false", not a boolean.
            Intent intent = new Intent(getContext(), ServiceTaximeter.class);
            intent.putExtra("isResume", "false");
            getActivity().startService(intent);
        }
    }

    /**
     * Toggles pause only while the meter runs and the route allows pausing; otherwise taps do
     * nothing. Each toggle updates the global flag and the control's icon and label, and persists
     * the state through TaximeterStore.savePaused so it outlasts the view.
     */
    private void onPauseResumeClicked() {
        if (TordaTiaDriver.isTaximeterStarted()) {
            if (TordaTiaDriver.getRouteInfo().isPauseAllowed()) {
                if (TordaTiaDriver.isTaximeterPaused()) {
                    TordaTiaDriver.setTaximeterPaused(false);
                    pauseResumeImage.setImageResource(R.drawable.icon_taximeter_pause);
                    pauseResumeText.setText(getContext().getString(R.string.pause));
                    TaximeterStore.savePaused(false);
                } else {
                    TordaTiaDriver.setTaximeterPaused(true);
                    pauseResumeImage.setImageResource(R.drawable.icon_taximeter_resume);
                    pauseResumeText.setText(getContext().getString(R.string.resume));
                    TaximeterStore.savePaused(true);
                }
            }
        }
    }

    /**
     * Formats with two decimals in the configuration locale. For example, 3.456 gives "3.46", or
     * "3,46" where the comma is the decimal separator.
     */
    private void setDistance(double distance) {
        distanceView.setText(String.format(getResources().getConfiguration().locale, "%.2f", distance));
    }

    private void setOutCityVisible(boolean status) {
        if (status) {
            inOutImage.setVisibility(View.VISIBLE);
        } else {
            inOutImage.setVisibility(View.GONE);
        }
    }

    /**
     * Renders h:mm:ss with minutes and seconds padded to two digits. For example, 45 gives
     * "00:00:45", 125 gives "00:02:05", 3725 gives "1:02:05" because hours are not padded, and
     * 36000 gives "10:00:00".
     */
    private void setTime(int seconds) {
        String timeString;
        Locale locale = getContext().getResources().getConfiguration().locale;

        // Below one hour, the hour part is the literal "00"; from 3600 seconds upward it is
        // seconds / 3600, unpadded.
        if (seconds < 60) {
            timeString = "00:00:" + String.format(locale, "%02d", seconds);
        } else if (seconds >= 60 && seconds < 3600) {
            timeString = "00:" + String.format(locale, "%02d", seconds / 60) + ":" + String.format(locale, "%02d", seconds % 60);
        } else {
            timeString = String.valueOf(seconds / 3600) + ":" + String.format(locale, "%02d", (seconds % 3600) / 60) + ":" + String.format(locale, "%02d", seconds % 60);
        }

        timeView.setText(timeString);

    }

    /**
     * Follows the route's float rule and round type. With floats allowed, the price shows two
     * decimals in the configuration locale. Otherwise type 0 rounds to nearest (12.5 gives "13"),
     * type 1 truncates toward zero (12.9 gives "12"), type 2 rounds up (12.1 gives "13"), and any
     * other type falls back to rounding to nearest.
     */
    private void setPrice(double price) {
        String priceString;

        boolean allowFloat = TordaTiaDriver.getRouteInfo().isFloatPriceAllowed();
        int roundType = TordaTiaDriver.getRouteInfo().getRoundType();

        if (!allowFloat) {
            switch (roundType) {
                case 0:
                    priceString = String.valueOf((int) Math.round(price));
                    break;
                case 1:
                    priceString = String.valueOf((int) price);
                    break;
                case 2:
                    priceString = String.valueOf((int) Math.ceil(price));
                    break;
                default:
                    priceString = String.valueOf((int) Math.round(price));
                    break;
            }
        } else {
            priceString = String.format(getResources().getConfiguration().locale, "%.2f", price);
        }

        priceView.setText(priceString);
    }

    /**
     * Rebuilds the view when a THEME broadcast arrives. Detach only destroys the view, so
     * onDestroy does not run: the receivers stay registered and ServiceTaximeter keeps running.
     * Attach then runs onCreateView and onActivityCreated again, which applies the new theme and
     * looks up all views afresh.
     */
    private class ThemeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Detach and re-attach so the layout is inflated with the new theme
            getFragmentManager().beginTransaction().detach(TaximeterFragment.this).attach(TaximeterFragment.this).commit();
        }

    }

    /**
     * Handles TAXIMETER_DATA broadcasts. The "started" and "stopped" actions switch the controls
     * first, and then every broadcast refreshes all four displays. Missing extras show as zero and
     * as inside the city.
     */
    private class TaximeterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getStringExtra("action");
                // A broadcast without an "action" extra throws here. The catch only prints the
                // stack trace, and the displays stay unchanged for that broadcast.
                if (action.equals("started")) {
                    onTaximeterStarted();
                } else if (action.equals("stopped")) {
                    onTaximeterStopped();
                }

                // The defaults are float literals widened to double, so an absent extra shows as
                // 0.00.
                double distance = intent.getDoubleExtra("distance", 0.0f);
                boolean isOutCity = intent.getBooleanExtra("isOutCity", false);
                int time = intent.getIntExtra("time", 0);
                double price = intent.getDoubleExtra("price", 0.0f);

                setDistance(distance);
                setOutCityVisible(isOutCity);
                setTime(time);
                setPrice(price);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Builds a new tariff from the sector at the spinner's current position plus the extras chosen
     * in the dialog, and stores it with TordaTiaDriver.setTariff so the service can be started
     * next.
     */
    private void startTaximeterFromSelectedPrice() {
        int position = priceSpinner.getSelectedItemPosition();

        int priceId = TordaTiaDriver.getSectors().get(position).getId();
        double pricePerKmIn = TordaTiaDriver.getSectors().get(position).getPricePerKmIn();
        double pricePerKmOut = TordaTiaDriver.getSectors().get(position).getPricePerKmOut();
        double pricePerKmInOutIn = TordaTiaDriver.getSectors().get(position).getPricePerKmInOutIn();
        double minKmIn = TordaTiaDriver.getSectors().get(position).getMinKmIn();
        double minKmOut = TordaTiaDriver.getSectors().get(position).getMinKmOut();
        double priceMinIn = TordaTiaDriver.getSectors().get(position).getPriceMinIn();
        double priceMinOut = TordaTiaDriver.getSectors().get(position).getPriceMinOut();
        double priceFinishOutAdd = TordaTiaDriver.getSectors().get(position).getPriceFinishOutAdd();
        double pricePerMinute = TordaTiaDriver.getSectors().get(position).getPricePerMinute();
        double pricePerHour = TordaTiaDriver.getSectors().get(position).getPricePerHour();
        int perHourAfterMinutes = TordaTiaDriver.getSectors().get(position).getPerHourAfterMinutes();
        double priceAdvanceOrderAddIn = TordaTiaDriver.getSectors().get(position).getPriceAdvanceOrderAddIn();
        double priceAdvanceOrderAddOut = TordaTiaDriver.getSectors().get(position).getPriceAdvanceOrderAddOut();
        boolean nightEnabled = TordaTiaDriver.getSectors().get(position).isNightEnabled();
        double nightPriceAdd = TordaTiaDriver.getSectors().get(position).getNightPriceAdd();
        double nightPriceMulti = TordaTiaDriver.getSectors().get(position).getNightPriceMulti();
        String nightFrom = TordaTiaDriver.getSectors().get(position).getNightFrom();
        String nightTo = TordaTiaDriver.getSectors().get(position).getNightTo();
        boolean rushHourEnabled = TordaTiaDriver.getSectors().get(position).isRushHourEnabled();
        double rushHourPriceAdd = TordaTiaDriver.getSectors().get(position).getRushHourPriceAdd();
        double rushHourPriceMulti = TordaTiaDriver.getSectors().get(position).getRushHourPriceMulti();
        String rushHourFrom = TordaTiaDriver.getSectors().get(position).getRushHourFrom();
        String rushHourTo = TordaTiaDriver.getSectors().get(position).getRushHourTo();
        boolean rushHourCenter = TordaTiaDriver.getSectors().get(position).isRushHourCenter();
        boolean rushHourSatSun = TordaTiaDriver.getSectors().get(position).isRushHourSatSun();

        // Each extra takes its add and multiply fees from TordaTiaDriver.getActions() only when
        // its flag is set. Otherwise it keeps the defaults of 0.0 to add and 1.0 to multiply.
        double emptyTrunkAddFee = 0.0d;
        double emptyTrunkMultFee = 1.0d;
        if (emptyTrunkChecked) {
            emptyTrunkAddFee = TordaTiaDriver.getActions().getEmptyTrunkAddFee();
            emptyTrunkMultFee = TordaTiaDriver.getActions().getEmptyTrunkMultFee();
        }
        double lowLandingAddFee = 0.0d;
        double lowLandingMultFee = 1.0d;
        if (lowLandingChecked) {
            lowLandingAddFee = TordaTiaDriver.getActions().getLowLandingAddFee();
            lowLandingMultFee = TordaTiaDriver.getActions().getLowLandingMultFee();
        }
        double tintedAddFee = 0.0d;
        double tintedMultFee = 1.0d;
        if (tintedChecked) {
            tintedAddFee = TordaTiaDriver.getActions().getTintedAddFee();
            tintedMultFee = TordaTiaDriver.getActions().getTintedMultFee();
        }
        double receiptAddFee = 0.0d;
        double receiptMultFee = 1.0d;
        if (receiptChecked) {
            receiptAddFee = TordaTiaDriver.getActions().getReceiptAddFee();
            receiptMultFee = TordaTiaDriver.getActions().getReceiptMultFee();
        }
        double conditionerAddFee = 0.0d;
        double conditionerMultFee = 1.0d;
        if (conditionerChecked) {
            conditionerAddFee = TordaTiaDriver.getActions().getConditionerAddFee();
            conditionerMultFee = TordaTiaDriver.getActions().getConditionerMultFee();
        }
        double terminalAddFee = 0.0d;
        double terminalMultFee = 1.0d;
        if (terminalChecked) {
            terminalAddFee = TordaTiaDriver.getActions().getTerminalAddFee();
            terminalMultFee = TordaTiaDriver.getActions().getTerminalMultFee();
        }
        double animalsAddFee = 0.0d;
        double animalsMultFee = 1.0d;
        if (animalsChecked) {
            animalsAddFee = TordaTiaDriver.getActions().getAnimalsAddFee();
            animalsMultFee = TordaTiaDriver.getActions().getAnimalsMultFee();
        }
        double childSeatAddFee = 0.0d;
        double childSeatMultFee = 1.0d;
        if (childSeatChecked) {
            childSeatAddFee = TordaTiaDriver.getActions().getChildSeatAddFee();
            childSeatMultFee = TordaTiaDriver.getActions().getChildSeatMultFee();
        }

        // The remaining arguments are literal starting values. OrderDetails takes every value by
        // position, and most are doubles, so a swapped argument still compiles; keep the order in
        // step with its constructor.
        TordaTiaDriver.setTariff(new OrderDetails(priceId, pricePerKmIn, pricePerKmOut, pricePerKmInOutIn, minKmIn, minKmOut, priceMinIn, priceMinOut, priceFinishOutAdd, pricePerMinute, pricePerHour, perHourAfterMinutes, priceAdvanceOrderAddIn, priceAdvanceOrderAddOut, nightEnabled, nightPriceAdd, nightPriceMulti, nightFrom, nightTo, rushHourEnabled, rushHourPriceAdd, rushHourPriceMulti, rushHourFrom, rushHourTo, rushHourCenter, rushHourSatSun, 0.0d, 1.0d, emptyTrunkChecked, lowLandingChecked, tintedChecked, receiptChecked, conditionerChecked, terminalChecked, animalsChecked, childSeatChecked, emptyTrunkAddFee, lowLandingAddFee, tintedAddFee, receiptAddFee, conditionerAddFee, terminalAddFee, animalsAddFee, childSeatAddFee, emptyTrunkMultFee, lowLandingMultFee, tintedMultFee, receiptMultFee, conditionerMultFee, terminalMultFee, animalsMultFee, childSeatMultFee, 0.0d, 0.0d, 0.0d, false, false, false, false, false, 0.0d, 1.0d, "", false, 1.0d, 0.0d, 0.0d, 0.00d, 0.00d, 0.00d, 0.00d, 0L, 0L, 0, 0.0d, 0.0d, 1.0d, "", 0));

    }

    /**
     * Rebuilds the tariff from the saved order instead of a sector, passing the order's totals,
     * fees and payment fields to OrderDetails.
     */
    private void updateTaximeterFromTrip() {
        int sector = TordaTiaDriver.getSavedFilter().getSectorId();
        double totalDistance = TordaTiaDriver.getSavedFilter().getTotalDistance();
        double totalTime = TordaTiaDriver.getSavedFilter().getTotalTime();
        double totalPrice = TordaTiaDriver.getSavedFilter().getTotalPrice();
        double price = TordaTiaDriver.getSavedFilter().getPrice();
        double distanceForPrice = TordaTiaDriver.getSavedFilter().getDistanceForPrice();
        double priceForDistance = TordaTiaDriver.getSavedFilter().getPriceForDistance();
        double waitingPrice = TordaTiaDriver.getSavedFilter().getWaitingPrice();
        double minutesForWaiting = TordaTiaDriver.getSavedFilter().getMinutesForWaiting();
        double priceForKilometer = TordaTiaDriver.getSavedFilter().getPriceForKilometer();
        double timeOut = TordaTiaDriver.getSavedFilter().getTimeOut();
        int startTimeoutType = TordaTiaDriver.getSavedFilter().getStartTimeoutType();
        double ktt = TordaTiaDriver.getSavedFilter().getKtt();
        double dtt = TordaTiaDriver.getSavedFilter().getDtt();
        double minPrice = TordaTiaDriver.getSavedFilter().getMinPrice();
        double initPrice = TordaTiaDriver.getSavedFilter().getInitPrice();
        double platformFee = TordaTiaDriver.getSavedFilter().getPlatformFee();
        double totalPlatformFee = TordaTiaDriver.getSavedFilter().getTotalPlatformFee();
        boolean positionAvailable = TordaTiaDriver.getSavedFilter().isPositionAvailable();
        boolean isFinished = TordaTiaDriver.getSavedFilter().isFinished();
        double totalAddFee = TordaTiaDriver.getSavedFilter().getTotalAddFee();
        double totalMultFee = TordaTiaDriver.getSavedFilter().getTotalMultFee();

        // The static extras flags are overwritten with the order's own services, so the dialog
        // later shows what the order carries rather than the driver's earlier choices.
        emptyTrunkChecked = TordaTiaDriver.getSavedFilter().hasEmptyTrunk();
        lowLandingChecked = TordaTiaDriver.getSavedFilter().hasLowLanding();
        tintedChecked = TordaTiaDriver.getSavedFilter().isTinted();
        receiptChecked = TordaTiaDriver.getSavedFilter().needsReceipt();
        conditionerChecked = TordaTiaDriver.getSavedFilter().hasConditioner();
        terminalChecked = TordaTiaDriver.getSavedFilter().hasTerminal();
        animalsChecked = TordaTiaDriver.getSavedFilter().hasAnimals();
        childSeatChecked = TordaTiaDriver.getSavedFilter().hasChildSeat();

        double emptyTrunkAddFee = TordaTiaDriver.getSavedFilter().getEmptyTrunkAddFee();
        double lowLandingAddFee = TordaTiaDriver.getSavedFilter().getLowLandingAddFee();
        double tintedAddFee = TordaTiaDriver.getSavedFilter().getTintedAddFee();
        double receiptAddFee = TordaTiaDriver.getSavedFilter().getReceiptAddFee();
        double conditionerAddFee = TordaTiaDriver.getSavedFilter().getConditionerAddFee();
        double terminalAddFee = TordaTiaDriver.getSavedFilter().getTerminalAddFee();
        double animalsAddFee = TordaTiaDriver.getSavedFilter().getAnimalsAddFee();
        double childSeatAddFee = TordaTiaDriver.getSavedFilter().getChildSeatAddFee();
        double emptyTrunkMultFee = TordaTiaDriver.getSavedFilter().getEmptyTrunkMultFee();
        double lowLandingMultFee = TordaTiaDriver.getSavedFilter().getLowLandingMultFee();
        double tintedMultFee = TordaTiaDriver.getSavedFilter().getTintedMultFee();
        double receiptMultFee = TordaTiaDriver.getSavedFilter().getReceiptMultFee();
        double conditionerMultFee = TordaTiaDriver.getSavedFilter().getConditionerMultFee();
        double terminalMultFee = TordaTiaDriver.getSavedFilter().getTerminalMultFee();
        double animalsMultFee = TordaTiaDriver.getSavedFilter().getAnimalsMultFee();
        double childSeatMultFee = TordaTiaDriver.getSavedFilter().getChildSeatMultFee();
        double tempCurrentPriceWithWaiting = TordaTiaDriver.getSavedFilter().getTempCurrentPriceWithWaiting();
        boolean isWaiting = TordaTiaDriver.getSavedFilter().isWaiting();
        boolean isGPSError = TordaTiaDriver.getSavedFilter().isGpsError();
        boolean isWates = TordaTiaDriver.getSavedFilter().isWates();
        double balance = TordaTiaDriver.getSavedFilter().getBalance();
        double deposit = TordaTiaDriver.getSavedFilter().getDeposit();
        String authCode = TordaTiaDriver.getSavedFilter().getAuthCode();
        boolean isValid = TordaTiaDriver.getSavedFilter().isValid();
        double fixedPrice = TordaTiaDriver.getSavedFilter().getFixedPrice();
        double discountPrice = TordaTiaDriver.getSavedFilter().getDiscountPrice();
        double discount = TordaTiaDriver.getSavedFilter().getDiscount();
        double enabled = TordaTiaDriver.getSavedFilter().getEnabled();
        double spareCode = TordaTiaDriver.getSavedFilter().getSpareCode();
        String link = TordaTiaDriver.getSavedFilter().getLink();
        // The sources count arrives as a string. An empty string means 0; otherwise it is parsed,
        // and a non-numeric value makes Integer.parseInt throw NumberFormatException.
        int sourcesCount;
        if (TordaTiaDriver.getSavedFilter().getSourcesCount().isEmpty())
            sourcesCount = 0;
        else
            sourcesCount = Integer.parseInt(TordaTiaDriver.getSavedFilter().getSourcesCount());

        // Arguments are positional, as in the sector path, and literals fill the slots this path
        // has no value for.
        TordaTiaDriver.setTariff(new OrderDetails(sector, totalDistance, totalTime, totalPrice, price, distanceForPrice, priceForDistance, waitingPrice, minutesForWaiting, priceForKilometer, timeOut, startTimeoutType, ktt, dtt, false, minPrice, initPrice, "", "", false, platformFee, totalPlatformFee, "", "", positionAvailable, isFinished, totalAddFee, totalMultFee, emptyTrunkChecked, lowLandingChecked, tintedChecked, receiptChecked, conditionerChecked, terminalChecked, animalsChecked, childSeatChecked, emptyTrunkAddFee, lowLandingAddFee, tintedAddFee, receiptAddFee, conditionerAddFee, terminalAddFee, animalsAddFee, childSeatAddFee, emptyTrunkMultFee, lowLandingMultFee, tintedMultFee, receiptMultFee, conditionerMultFee, terminalMultFee, animalsMultFee, childSeatMultFee, 0.0d, 0.0d, tempCurrentPriceWithWaiting, isWaiting, isGPSError, isWates, false, false, balance, deposit, authCode, isValid, fixedPrice, discountPrice, discount, 0.00d, 0.00d, 0.00d, 0.00d, 0L, 0L, 0, 0.0d, enabled, spareCode, link, sourcesCount));
    }

    /**
     * Runs on the service's "started" broadcast. This is where the global started flag becomes
     * true, and the price choice and extras are locked for the rest of the trip.
     */
    private void onTaximeterStarted() {
        Log.d("FragmentTaximeter", "STARTED");
        TordaTiaDriver.setTaximeterStarted(true);
        startStopImage.setImageResource(R.drawable.icon_stop);
        startStopText.setText(getContext().getString(R.string.finish));
        startStopLayout.setBackgroundResource(R.drawable.button_red);
        startStopLayout.setPadding(0, 0, 0, 0);
        priceSpinner.setEnabled(false);
        additionalButton.setEnabled(false);
    }

    /**
     * Runs on the "stopped" broadcast and returns the screen to its pre-trip state. The extras are
     * cleared so the next trip starts without them, the pause control goes back to its pause
     * label, and the start button turns green again.
     */
    private void onTaximeterStopped() {
        Log.d("FragmentTaximeter", "STOPPED");

        emptyTrunkChecked = false;
        lowLandingChecked = false;
        tintedChecked = false;
        receiptChecked = false;
        conditionerChecked = false;
        terminalChecked = false;
        animalsChecked = false;
        childSeatChecked = false;
        if (TordaTiaDriver.getRouteInfo().isPauseAllowed()) {
            pauseResumeLayout.setVisibility(View.VISIBLE);
            pauseResumeImage.setImageResource(R.drawable.icon_taximeter_pause);
        } else {
            pauseResumeLayout.setVisibility(View.GONE);
        }
        pauseResumeText.setText(getContext().getString(R.string.pause));
        startStopImage.setImageResource(R.drawable.icon_start);
        startStopText.setText(getContext().getString(R.string.start));
        startStopLayout.setBackgroundResource(R.drawable.button_green);
        startStopLayout.setPadding(0, 0, 0, 0);

        // The spinner returns to the first sector, and both price controls are re-enabled only if
        // the route allows price choice.
        priceSpinner.setSelection(0);
        if (TordaTiaDriver.getRouteInfo().isPriceSelectionAllowed()) {
            priceSpinner.setEnabled(true);
            additionalButton.setEnabled(true);
        } else {
            priceSpinner.setEnabled(false);
            additionalButton.setEnabled(false);
        }

    }
}
