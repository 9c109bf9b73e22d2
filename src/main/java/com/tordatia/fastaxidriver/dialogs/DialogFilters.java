/*
 * Runs a filter editor as a stack of dialogs over an activity with no content view of its own.
 * showFilterDialog builds the main dialog and loads each control from
 * TordaTiaDriver.getSettings(). It then adds listeners, and four section buttons open second
 * dialogs for start sectors, end sectors, price and payment. Those second dialogs also write to
 * settings as the user edits. On close or cancel they call the matching update...Text method,
 * which rebuilds that section button's summary from settings. The section buttons live in fields
 * so these later callbacks can reach them, so the update methods need showFilterDialog to have
 * assigned those fields first.
 */
package com.tordatia.fastaxidriver.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.adapter.FilteredSectorAdapter;
import com.tordatia.fastaxidriver.storage.FilterStore;

import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Activity that exists only to host the filter dialog. Every control writes straight into
 * TordaTiaDriver.getSettings() as it changes, and FilterStore.saveFilter() persists them when the
 * main dialog closes by Close, clear-all or cancel; each of those paths also finishes the
 * activity.
 */
public class DialogFilters extends Activity {
    //Ui
    private Button startSectorButton;
    /**
     * The section buttons are fields rather than locals because the update...Text methods run
     * later, from second-dialog callbacks, and must reach them. They stay null until
     * showFilterDialog assigns them.
     */
    private Button endSectorButton;
    private Button priceButton;
    private Button paymentButton;

    /**
     * Distance in meters last shown for the seek bar. It is a field so the anonymous seek-bar
     * listener can reassign it, which a captured local variable could not be.
     */
    private double currentDistance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is picked before super.onCreate so that the day or night dialog style is in
        // force when the window and the dialogs built from this context are created.
        if(TordaTiaDriver.getCityInfo().isDayTheme()){
            setTheme(R.style.AppThemeDialogDay);
        }else {
            setTheme(R.style.AppThemeDialogNight);
        }
        super.onCreate(savedInstanceState);
        // While this activity is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // No content view is set, so the dialog built here is the only thing the user sees.
        showFilterDialog();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy lets views inflated from this activity pick
        // up that library's font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Builds and shows the main dialog, then looks up each control inside it. Each section follows
     * the same order: read the flag from settings, set the checkbox and visibility, and only then
     * attach the listener, so loading the controls writes nothing back. The section buttons are
     * assigned here, and each update...Text call comes after its button is found.
     */
    @SuppressLint("InflateParams")
    private void showFilterDialog(){
        LayoutInflater inflater = (LayoutInflater)
                this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        if (inflater != null)
            view = inflater.inflate(R.layout.dialog_filters, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        TextView titleTv = new TextView(this);
        titleTv.setPadding(10, 10, 10, 10);
        titleTv.setGravity(Gravity.CENTER);
        // The title is a TextView whose whole text carries a bold Roboto span. That is why the
        // span ends at the length of the same resource string that was appended.
        CalligraphyTypefaceSpan tf = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/Roboto-Bold.ttf"));
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
        ssBuilder.append(getString(R.string.filter));
        ssBuilder.setSpan(tf, 0, getString(R.string.filter).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleTv.setText(ssBuilder, TextView.BufferType.SPANNABLE);
        titleTv.setTextSize(22);
        dialogBuilder.setCustomTitle(titleTv);
        dialogBuilder.setView(view);
        // Being cancelable lets a back press reach the cancel listener set after create(), which
        // saves and finishes just as Close does.
        dialogBuilder.setCancelable(true);
        // Close dismisses the dialog, persists and ends the activity. Every edit is already in
        // settings, so saving here only stores what the controls have written.
        dialogBuilder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                FilterStore.saveFilter();
                DialogFilters.this.finish();
            }
        });
        dialogBuilder.setNegativeButton(R.string.clearAllFilters, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Settings are cleared before saveFilter, so the cleared state is what gets
                // persisted before the activity finishes.
                clearAllFilters();
                dialog.dismiss();
                FilterStore.saveFilter();
                DialogFilters.this.finish();            }
        });
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        // The size is applied after show(), once the dialog window has its content. It makes the
        // dialog span the full width, with the height following its content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // This listener makes a cancel behave like Close: it saves the settings and ends the
        // activity, so the activity is not left open without its dialog.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    dialog.dismiss();
                    FilterStore.saveFilter();
                    DialogFilters.this.finish();
                }
            });

        // The dialog's buttons exist only after show() has built its content, so these lookups
        // must follow it. button1 is the positive button (Close), button2 the negative one (clear
        // all) and button3 the neutral one. A null transformation method shows the label as
        // written instead of in capitals.
        Button btn = dialog.findViewById(android.R.id.button1);
        btn.setTextSize(18);
        btn.setTransformationMethod(null);
        btn = dialog.findViewById(android.R.id.button2);
        btn.setTextSize(18);
        btn.setTransformationMethod(null);
        btn.setTextColor(getResources().getColor(R.color.colorRed));
        btn = dialog.findViewById(android.R.id.button3);
        btn.setTextSize(18);
        CheckBox checkbox;

        //radius filter
        checkbox = dialog.findViewById(R.id.radiusCheckBox);
        final LinearLayout layout = dialog.findViewById(R.id.radiusLayout);
        // Both the checkbox and the radius panel take their state from the stored flag before the
        // listener is attached, so this setChecked does not call setRadiusEnabled.
        if(TordaTiaDriver.getSettings().isRadiusEnabled()){
            checkbox.setChecked(true);
            layout.setVisibility(View.VISIBLE);
        } else {
            checkbox.setChecked(false);
            layout.setVisibility(View.GONE);
        }
        checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Toggling stores the flag at once and shows or hides the radius controls. The
                    // stored distance is left as it is, so turning the filter back on brings the
                    // previous distance back.
                    TordaTiaDriver.getSettings().setRadiusEnabled(b);
                    if(b){
                        layout.setVisibility(View.VISIBLE);
                    } else {
                        layout.setVisibility(View.GONE);
                    }
                }
            }
        );
        //radius filter
        TextView rangeMinTv = dialog.findViewById(R.id.minDistanceTv);
        // The end labels show the route's minimum and maximum filter radius through the
        // concatMeters format.
        rangeMinTv.setText(getString(R.string.concatMeters,
                String.valueOf(TordaTiaDriver.getRouteInfo().getMinFilterRadius())));
        TextView rangeMaxTv = dialog.findViewById(R.id.maxDistanceTv);
        rangeMaxTv.setText(getString(R.string.concatMeters,
                String.valueOf(TordaTiaDriver.getRouteInfo().getMaxFilterRadius())));
        final TextView currentDistanceTv = dialog.findViewById(R.id.currentDistanceTv);
        int progress;
        // A stored distance of zero or less counts as unset, so the bar and its label start from
        // the maximum radius instead.
        if(TordaTiaDriver.getSettings().getCurrentDistance() > 0){
            currentDistance = TordaTiaDriver.getSettings().getCurrentDistance();
        } else {
            currentDistance = TordaTiaDriver.getRouteInfo().getMaxFilterRadius();
        }
        // Progress is the distance as a percentage of the radius span. Example: with min 100 and
        // max 5000, a stored 2450 gives 2450 / 4900 * 100 = 50. With nothing stored, 5000 / 4900 *
        // 100 is cut down to 102, and setProgress clamps that to the bar's max.
        progress = (int) (currentDistance /
                ((double) (TordaTiaDriver.getRouteInfo().getMaxFilterRadius()-
                        TordaTiaDriver.getRouteInfo().getMinFilterRadius())) * 100);

        // The label shows the distance as a whole number of meters, so fractions are dropped, e.g.
        // 2450.9 is shown as 2450.
        currentDistanceTv.setText(getString(R.string.concatMeters,
                String.valueOf((int)currentDistance)));
        SeekBar distanceSeekBar = dialog.findViewById(R.id.distanceSeekBar);
        // setProgress runs before the listener is attached, so loading the bar does not write a
        // distance back to settings.
        distanceSeekBar.setProgress(progress);
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Turns progress back into meters as a percentage of the span. Example: with min
                // 100 and max 5000, progress 50 gives 50 * 4900 / 100 = 2450, which is stored and
                // shown.
                currentDistance = i * (TordaTiaDriver.getRouteInfo().getMaxFilterRadius() -
                        TordaTiaDriver.getRouteInfo().getMinFilterRadius()) / 100;
                // Every change, including each step of a drag, stores the new distance straight
                // away, which is why the touch start and stop callbacks have nothing to do.
                TordaTiaDriver.getSettings().setCurrentDistance(currentDistance);
                currentDistanceTv.setText(getString(R.string.concatMeters,
                        String.valueOf((int)currentDistance)));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        //sectors filter
        checkbox = dialog.findViewById(R.id.startSectorCheckBox);
        // The start-sector section follows the radius pattern, except that the section's own
        // button is what gets shown or hidden. A null transformation method keeps its label as
        // written.
        startSectorButton =dialog.findViewById(R.id.startSectorButton);
        startSectorButton.setTransformationMethod(null);
        if(TordaTiaDriver.getSettings().isStartSectorEnabled()){
            checkbox.setChecked(true);
            startSectorButton.setVisibility(View.VISIBLE);
        } else {
            checkbox.setChecked(false);
            startSectorButton.setVisibility(View.GONE);
        }
        checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        TordaTiaDriver.getSettings().setStartSectorEnabled(b);
                        if(b){
                            startSectorButton.setVisibility(View.VISIBLE);
                        } else {
                            startSectorButton.setVisibility(View.GONE);
                        }
                    }
                }
        );
        // Fills the button with the selected start-sector labels. It must come after
        // startSectorButton is assigned just above.
        updateStartSectorText();
        startSectorButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the sector picker as a second dialog on top of the main one. The main
                // dialog stays open underneath and gets its summary refreshed when the picker
                // closes.
                showStartSectorDialog();
            }
        });
        //sectors filter
        checkbox = dialog.findViewById(R.id.endSectorCheckBox);
        // The end-sector section matches the start-sector one but uses the end flag, the end list
        // and endSectorButton.
        endSectorButton =dialog.findViewById(R.id.endSectorButton);
        endSectorButton.setTransformationMethod(null);
        if(TordaTiaDriver.getSettings().isEndSectorEnabled()){
            checkbox.setChecked(true);
            endSectorButton.setVisibility(View.VISIBLE);
        } else {
            checkbox.setChecked(false);
            endSectorButton.setVisibility(View.GONE);
        }
        checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        TordaTiaDriver.getSettings().setEndSectorEnabled(b);
                        if(b){
                            endSectorButton.setVisibility(View.VISIBLE);
                        } else {
                            endSectorButton.setVisibility(View.GONE);
                        }
                    }
                }
        );
        updateEndSectorText();
        endSectorButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEndSectorDialog();
            }
        });

        //price filter
        checkbox = dialog.findViewById(R.id.priceCheckBox);
        // The price section's button shows a multi-line summary of the four stored price values. A
        // null transformation method keeps that text as written.
        priceButton =dialog.findViewById(R.id.priceButton);
        priceButton.setTransformationMethod(null);
        if(TordaTiaDriver.getSettings().isPriceEnabled()){
            checkbox.setChecked(true);
            priceButton.setVisibility(View.VISIBLE);
        } else {
            checkbox.setChecked(false);
            priceButton.setVisibility(View.GONE);
        }
        checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        TordaTiaDriver.getSettings().setPriceEnabled(b);
                        if(b){
                            priceButton.setVisibility(View.VISIBLE);
                        } else {
                            priceButton.setVisibility(View.GONE);
                        }
                    }
                }
        );
        updatePriceText();
        priceButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPriceDialog();
            }
        });

        //payment filter
        checkbox = dialog.findViewById(R.id.paymentCheckBox);
        // The payment section follows the same pattern. Its button summarises which payment kinds
        // are enabled.
        paymentButton =dialog.findViewById(R.id.paymentButton);
        paymentButton.setTransformationMethod(null);
        if(TordaTiaDriver.getSettings().isPaymentEnabled()){
            checkbox.setChecked(true);
            paymentButton.setVisibility(View.VISIBLE);
        } else {
            checkbox.setChecked(false);
            paymentButton.setVisibility(View.GONE);
        }
        checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        TordaTiaDriver.getSettings().setPaymentEnabled(b);
                        if(b){
                            paymentButton.setVisibility(View.VISIBLE);
                        } else {
                            paymentButton.setVisibility(View.GONE);
                        }
                    }
                }
        );
        updatePaymentText();
        paymentButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPaymentDialog();
            }
        });
    }

    /**
     * Shows the start sectors as a list over the main dialog. The adapter gets the list from
     * getStartSectors() along with true. Close and cancel both call updateStartSectorText, which
     * reads selection from getStartSectors() again and refreshes the section button. This method
     * neither saves nor undoes anything.
     */
    @SuppressLint("InflateParams")
    private void showStartSectorDialog(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater)
                this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        if (inflater != null)
            view = inflater.inflate(R.layout.dialog_filter_sectors, null);
        TextView titleTv = new TextView(this);
        titleTv.setPadding(10, 10, 10, 10);
        titleTv.setGravity(Gravity.CENTER);
        CalligraphyTypefaceSpan tf = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/Roboto-Bold.ttf"));
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
        ssBuilder.append(getString(R.string.startSector));
        ssBuilder.setSpan(tf, 0, getString(R.string.startSector).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleTv.setText(ssBuilder, TextView.BufferType.SPANNABLE);
        titleTv.setTextSize(22);
        dialogBuilder.setCustomTitle(titleTv);
        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                updateStartSectorText();
            }
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                updateStartSectorText();
            }
        });
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        // No negative or neutral button is set on this builder, so button2 and button3 are only
        // resized. The positive Close button also keeps its label as written.
        Button btn = dialog.findViewById(android.R.id.button1);
        btn.setTextSize(18);
        btn.setTransformationMethod(null);
        btn = dialog.findViewById(android.R.id.button2);
        btn.setTextSize(18);
        btn = dialog.findViewById(android.R.id.button3);
        btn.setTextSize(18);
        ListView listView = dialog.findViewById(R.id.selectSectorsLv);
        FilteredSectorAdapter sectorAdapter;
        // The start picker passes the start list and true. showEndSectorDialog uses the same
        // layout with the end list and false.
        sectorAdapter = new FilteredSectorAdapter(DialogFilters.this,
                TordaTiaDriver.getSettings().getStartSectors(), true);
        listView.setAdapter(sectorAdapter);
    }

    /**
     * Same flow as showStartSectorDialog, but for end sectors: the adapter gets getEndSectors()
     * with false, and Close or cancel refresh endSectorButton.
     */
    @SuppressLint("InflateParams")
    private void showEndSectorDialog(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater)
                this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        if (inflater != null)
            view = inflater.inflate(R.layout.dialog_filter_sectors, null);
        TextView titleTv = new TextView(this);
        titleTv.setPadding(10, 10, 10, 10);
        titleTv.setGravity(Gravity.CENTER);
        CalligraphyTypefaceSpan tf = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/Roboto-Bold.ttf"));
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
        ssBuilder.append(getString(R.string.endSector));
        ssBuilder.setSpan(tf, 0, getString(R.string.endSector).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleTv.setText(ssBuilder, TextView.BufferType.SPANNABLE);
        titleTv.setTextSize(22);
        dialogBuilder.setCustomTitle(titleTv);
        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                updateEndSectorText();
            }
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                updateEndSectorText();
            }
        });
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        Button btn = dialog.findViewById(android.R.id.button1);
        btn.setTextSize(18);
        btn.setTransformationMethod(null);
        btn = dialog.findViewById(android.R.id.button2);
        btn.setTextSize(18);
        btn = dialog.findViewById(android.R.id.button3);
        btn.setTextSize(18);
        ListView listView = dialog.findViewById(R.id.selectSectorsLv);
        FilteredSectorAdapter sectorAdapter;
        sectorAdapter = new FilteredSectorAdapter(DialogFilters.this,
                TordaTiaDriver.getSettings().getEndSectors(), false);
        listView.setAdapter(sectorAdapter);
    }

    /**
     * Shows four number fields. Each is loaded from settings and writes back after every edit.
     * Close and cancel only refresh the price summary, since the values are already stored by
     * then, so a cancel keeps whatever was typed.
     */
    @SuppressLint("InflateParams")
    private void showPriceDialog(){
        // Each one-element array holds its field's latest text. The anonymous watchers may capture
        // only final locals, and the array lets them replace the contents anyway.
        final String[] priceMinIn = new String[1];
        priceMinIn[0] = String.valueOf(TordaTiaDriver.getSettings().getPriceMin());
        final String[] kmIncluded = new String[1];
        kmIncluded[0] = String.valueOf(TordaTiaDriver.getSettings().getKmIncluded());
        final String[] pricePerKmIn = new String[1];
        pricePerKmIn[0] = String.valueOf(TordaTiaDriver.getSettings().getPricePerKmIn());
        final String[] pricePerKmOut = new String[1];
        pricePerKmOut[0] = String.valueOf(TordaTiaDriver.getSettings().getPricePerKmOut());

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater)
                this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        if (inflater != null)
            view = inflater.inflate(R.layout.dialog_filter_price, null);
        TextView titleTv = new TextView(this);
        titleTv.setPadding(10, 10, 10, 10);
        titleTv.setGravity(Gravity.CENTER);
        CalligraphyTypefaceSpan tf = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/Roboto-Bold.ttf"));
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
        ssBuilder.append(getString(R.string.price));
        ssBuilder.setSpan(tf, 0, getString(R.string.price).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleTv.setText(ssBuilder, TextView.BufferType.SPANNABLE);
        titleTv.setTextSize(22);
        dialogBuilder.setCustomTitle(titleTv);
        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                updatePriceText();
            }
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                updatePriceText();
            }
        });
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        Button btn = dialog.findViewById(android.R.id.button1);
        btn.setTextSize(18);
        btn.setTransformationMethod(null);
        btn = dialog.findViewById(android.R.id.button2);
        btn.setTextSize(18);
        btn = dialog.findViewById(android.R.id.button3);
        btn.setTextSize(18);
        EditText priceMinInEt = dialog.findViewById(R.id.priceMinInEt);
        // The text is set before the watcher is added, so loading the field does not trigger a
        // write.
        priceMinInEt.setText(priceMinIn[0]);
        priceMinInEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty text stores 0. Any other text goes through Double.parseDouble, which
                // always uses a point as the decimal separator. Example: "12.5" stores 12.5 and
                // "12." stores 12.0.
                priceMinIn[0] = editable.toString();
                if(!priceMinIn[0].isEmpty()){
                    try {
                        TordaTiaDriver.getSettings().setPriceMin(Double.parseDouble(priceMinIn[0]));
                    } catch (NumberFormatException e) {
                        // A number begun with a lone point or sign keeps the last stored value.
                    }
                } else {
                    TordaTiaDriver.getSettings().setPriceMin(0.);
                }
            }
        });
        EditText kmIncludedEt = dialog.findViewById(R.id.kmIncludedInEt);
        kmIncludedEt.setText(kmIncluded[0]);
        kmIncludedEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The included distance follows the same rules: empty stores 0, otherwise the text
                // is parsed as a double.
                kmIncluded[0] = editable.toString();
                if(!kmIncluded[0].isEmpty()){
                    try {
                        TordaTiaDriver.getSettings().setKmIncluded(Double.parseDouble(kmIncluded[0]));
                    } catch (NumberFormatException e) {
                        // Same partial rule: a lone point or sign keeps the last stored value.
                    }
                } else {
                    TordaTiaDriver.getSettings().setKmIncluded(0.);
                }
            }
        });
        EditText pricePerKmInEt = dialog.findViewById(R.id.pricePerKmInEt);
        pricePerKmInEt.setText(pricePerKmIn[0]);
        pricePerKmInEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same parse rules for the inside per-unit price: empty stores 0, otherwise the
                // parsed value.
                pricePerKmIn[0] = editable.toString();
                if(!pricePerKmIn[0].isEmpty()){
                    try {
                        TordaTiaDriver.getSettings().setPricePerKmIn(Double.parseDouble(pricePerKmIn[0]));
                    } catch (NumberFormatException e) {
                        // Same partial rule: a lone point or sign keeps the last stored value.
                    }
                } else {
                    TordaTiaDriver.getSettings().setPricePerKmIn(0.);
                }
            }
        });
        EditText pricePerKmOutEt = dialog.findViewById(R.id.pricePerKmOutEt);
        pricePerKmOutEt.setText(pricePerKmOut[0]);
        pricePerKmOutEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same parse rules for the outside per-unit price.
                pricePerKmOut[0] = editable.toString();
                if(!pricePerKmOut[0].isEmpty()){
                    try {
                        TordaTiaDriver.getSettings().setPricePerKmOut(Double.parseDouble(pricePerKmOut[0]));
                    } catch (NumberFormatException e) {
                        // Same partial rule: a lone point or sign keeps the last stored value.
                    }
                } else {
                    TordaTiaDriver.getSettings().setPricePerKmOut(0.);
                }
            }
        });
    }

    /**
     * Shows four payment checkboxes. Each is loaded from settings and writes its flag back as soon
     * as it changes. Close and cancel refresh the payment summary, and both leave every change
     * made in place.
     */
    @SuppressLint("InflateParams")
    private void showPaymentDialog(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater)
                this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        if (inflater != null)
            view = inflater.inflate(R.layout.dialog_filter_payment, null);
        TextView titleTv = new TextView(this);
        titleTv.setPadding(10, 10, 10, 10);
        titleTv.setGravity(Gravity.CENTER);
        CalligraphyTypefaceSpan tf = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/Roboto-Bold.ttf"));
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
        ssBuilder.append(getString(R.string.payment));
        ssBuilder.setSpan(tf, 0, getString(R.string.payment).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleTv.setText(ssBuilder, TextView.BufferType.SPANNABLE);
        titleTv.setTextSize(22);
        dialogBuilder.setCustomTitle(titleTv);
        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                updatePaymentText();
            }
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                updatePaymentText();
            }
        });
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        Button btn = dialog.findViewById(android.R.id.button1);
        btn.setTextSize(18);
        btn.setTransformationMethod(null);
        btn = dialog.findViewById(android.R.id.button2);
        btn.setTextSize(18);
        btn = dialog.findViewById(android.R.id.button3);
        btn.setTextSize(18);

        CheckBox checkBox = dialog.findViewById(R.id.cashCheckbox);
        // setChecked comes before the listener here too, so opening the dialog writes nothing to
        // settings.
        checkBox.setChecked(TordaTiaDriver.getSettings().isCash());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                @Override
                                                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                                    TordaTiaDriver.getSettings().setCash(b);
                                                }
                                            }
        );
        checkBox = dialog.findViewById(R.id.creditCardCheckbox);
        checkBox.setChecked(TordaTiaDriver.getSettings().isCreditCard());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                @Override
                                                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                                    TordaTiaDriver.getSettings().setCreditCard(b);
                                                }
                                            }
        );
        checkBox = dialog.findViewById(R.id.bonusCheckbox);
        checkBox.setChecked(TordaTiaDriver.getSettings().isBonus());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                @Override
                                                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                                    TordaTiaDriver.getSettings().setBonus(b);
                                                }
                                            }
        );
        checkBox = dialog.findViewById(R.id.nonCashCheckbox);
        checkBox.setChecked(TordaTiaDriver.getSettings().isNonCash());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                @Override
                                                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                                    TordaTiaDriver.getSettings().setNonCash(b);
                                                }
                                            }
        );
    }

    /**
     * Joins the labels of the selected start sectors with ", " in list order. When none are
     * selected it shows the selected string filled with "0". Example: sectors A (selected), B
     * (not) and C (selected) give "A, C".
     */
    private void updateStartSectorText(){
        StringBuilder sectorText = new StringBuilder();
        int counter = 0;
        for(int i = 0; i <TordaTiaDriver.getSettings().getStartSectors().size(); i++){
            if(TordaTiaDriver.getSettings().getStartSectors().get(i).isSelected()){
                counter++;
                // The first selected label starts the text, and every later one is added after a
                // comma and a space.
                if(sectorText.length() == 0){
                    sectorText = new StringBuilder(TordaTiaDriver.getSettings().getStartSectors().get(i).getLabel());
                } else {
                    sectorText.append(", ")
                            .append(TordaTiaDriver.getSettings().getStartSectors().get(i).getLabel());

                }
            }
        }
        // The empty case is decided by counter, not by the text length, so any selected sector at
        // all leads to the joined text being shown.
        if(counter == 0){
            startSectorButton.setText(getString(R.string.selected, "0"));
        } else {
            startSectorButton.setText(sectorText.toString());
        }
    }

    /**
     * Same joining rule as updateStartSectorText, applied to the end sectors and endSectorButton.
     */
    private void updateEndSectorText(){
        StringBuilder sectorText = new StringBuilder();
        int counter = 0;
        for(int i = 0; i <TordaTiaDriver.getSettings().getEndSectors().size(); i++){
            if(TordaTiaDriver.getSettings().getEndSectors().get(i).isSelected()){
                counter++;
                if(sectorText.length() == 0){
                    sectorText = new StringBuilder(TordaTiaDriver.getSettings().getEndSectors().get(i).getLabel());
                } else {
                    sectorText.append(", ")
                            .append(TordaTiaDriver.getSettings().getEndSectors().get(i).getLabel());

                }
            }
        }
        if(counter == 0){
            endSectorButton.setText(getString(R.string.selected, "0"));
        } else {
            endSectorButton.setText(sectorText.toString());
        }
    }

    /**
     * Builds four lines: minimum price, included distance, and the per-unit price inside and
     * outside. Each value is printed with two decimals. The three prices get the route's currency
     * after them, and the distance goes through the concatDistance format. Example: a minimum of 5
     * prints the minimum-price sign, then "5.00", then the currency.
     */
    private void updatePriceText(){
        double minPriceIn = TordaTiaDriver.getSettings().getPriceMin();
        double kmIncluded = TordaTiaDriver.getSettings().getKmIncluded();
        double pricePerKmIn = TordaTiaDriver.getSettings().getPricePerKmIn();
        double pricePerKmOut = TordaTiaDriver.getSettings().getPricePerKmOut();
        // The configuration's locale sets the decimal separator, so 5 may print as "5.00" or
        // "5,00". The input fields in showPriceDialog still parse with a point.
        Locale locale = getResources().getConfiguration().locale;
        String text;
        text = getString(R.string.priceMinInSign) + " " +
                String.format(locale,"%.2f", minPriceIn) + " " +
                TordaTiaDriver.getRouteInfo().getCurrency() + "\n";
        text = text + getString(R.string.kmIncludedSign) + " " +
                getString(R.string.concatDistance,
                        String.format(locale,"%.2f", kmIncluded)) + "\n";
        text = text + getString(R.string.pricePerKmInSign) + " " +
                String.format(locale,"%.2f", pricePerKmIn) + " " +
                TordaTiaDriver.getRouteInfo().getCurrency() + "\n";
        text = text + getString(R.string.pricePerKmOutSign) + " " +
                String.format(locale,"%.2f", pricePerKmOut) + " " +
                TordaTiaDriver.getRouteInfo().getCurrency();
        // No separator follows the last line, so the button holds exactly four lines.
        priceButton.setText(text);
    }

    /**
     * Lists the enabled payment kinds in a fixed order, cash, credit card, bonus, then non-cash,
     * joined by ", ". With none enabled it shows the selected string filled with "0". Example:
     * with credit card and bonus on, the two labels are shown with a comma between them.
     */
    private void updatePaymentText(){
        String text = "";
        if(TordaTiaDriver.getSettings().isCash()){
            if(text.isEmpty()){
                text = getString(R.string.cash);
            } else {
                text = ", " + getString(R.string.cash);
            }
        }
        if(TordaTiaDriver.getSettings().isCreditCard()){
            if(text.isEmpty()){
                text = getString(R.string.creditCard);
            } else {
                text = text + ", " + getString(R.string.creditCard);
            }
        }
        if(TordaTiaDriver.getSettings().isBonus()){
            if(text.isEmpty()){
                text = getString(R.string.bonus);
            } else {
                text = text + ", " + getString(R.string.bonus);
            }
        }
        if(TordaTiaDriver.getSettings().isNonCash()){
            if(text.isEmpty()){
                text = getString(R.string.nonCash);
            } else {
                text = text + ", " + getString(R.string.nonCash);
            }
        }
        // An empty text means no kind is enabled, which gives the same zero-count label the sector
        // buttons use.
        if(text.isEmpty()){
            paymentButton.setText(getString(R.string.selected, "0"));
        } else {
            paymentButton.setText(text);
        }
    }

    /**
     * Resets the stored filters through the settings' clearAll. The clear-all button calls this
     * before saveFilter, so the reset state is the one persisted.
     */
    private void clearAllFilters(){
        TordaTiaDriver.getSettings().clearAll();
    }
}
