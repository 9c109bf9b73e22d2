/*
 * Shows live GPS status in an AlertDialog: fix state, satellites in view and in use, latitude,
 * longitude, altitude, speed and accuracy. onCreate picks the day or night dialog theme, registers
 * a receiver for GPS_DATA broadcasts, then builds the dialog and fills its views from
 * ServiceGpsData's static getters. Later broadcasts update only the fields whose extras are
 * present. Closing or cancelling the dialog finishes the activity, and onDestroy unregisters the
 * receiver and dismisses the dialog.
 */
package com.tordatia.fastaxidriver.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.services.ServiceGpsData;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class DialogGpsTest extends Activity {

    /**
     * Value views are looked up in showGpsDialog after the dialog is shown, filled there once,
     * then updated by GpsStateReceiver.
     */
    private TextView gpsStateTv;
    private TextView satellitesInViewTv;
    private TextView satellitesInUseTv;
    private TextView latitudeTv;
    private TextView longitudeTv;
    private TextView altitudeTv;
    private TextView speedTv;
    private TextView accuracyTv;

    // Broadcast Receiver
    private GpsStateReceiver gpsReceiver = null;

    /**
     * Held so onDestroy can dismiss it.
     */
    private AlertDialog gpsDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate so the window is built with the day or night
        // style.
        if(TordaTiaDriver.getCityInfo().isDayTheme()) {
            setTheme(R.style.AppThemeDialogDay);
        } else {
            setTheme(R.style.AppThemeDialogNight);
        }
        super.onCreate(savedInstanceState);

        // Volume keys adjust the media stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create GPS Broadcast Receiver
        gpsReceiver = new GpsStateReceiver();
        // Only broadcasts with action GPS_DATA whose sender holds
        // TordaTiaDriver.BROADCAST_PERMISSION are delivered.
        IntentFilter gpsFilter = new IntentFilter("GPS_DATA");
        // With no Handler given, onReceive runs on the main thread, so it cannot run until
        // onCreate returns, by which point showGpsDialog has set the TextViews.
        registerReceiver(gpsReceiver, gpsFilter, TordaTiaDriver.BROADCAST_PERMISSION, null);

        showGpsDialog();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy's wrapper applies its font handling to views inflated with this context.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onDestroy() {

        // Unregister GPS Broadcast Receiver
        if (gpsReceiver != null) {
            // Matches the registerReceiver in onCreate; clearing the field stops a repeated call
            // from unregistering twice, which throws IllegalArgumentException.
            unregisterReceiver(gpsReceiver);
            gpsReceiver = null;
        }
        // Closed with the activity, or its window leaks.
        if (gpsDialog != null) {
            gpsDialog.dismiss();
        }

        super.onDestroy();
    }

    // Show GPS test info
    @SuppressLint("InflateParams")
    private void showGpsDialog() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // v stays null if no inflater is returned, and setView(null) then leaves the dialog
        // without a body.
        View v = null;
        if(inflater != null) {
            // The root is null because the AlertDialog supplies the parent; the InflateParams
            // suppression covers this.
            v = inflater.inflate(R.layout.dialog_gps_test, null);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Title
        TextView title = new TextView(this);
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        Typeface tf = TypefaceUtils.load(getAssets(), "fonts/Roboto-Bold.ttf");
        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(tf);
        SpannableStringBuilder str = new SpannableStringBuilder();
        str.append(getString(R.string.gps));
        // The span covers the whole title because both ends come from the same string resource.
        str.setSpan(typefaceSpan, 0, getString(R.string.gps).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(str, TextView.BufferType.SPANNABLE);
        title.setTextSize(22);
        builder.setCustomTitle(title);
        builder.setView(v);
        // Because the dialog is cancelable, Back cancels it and the cancel listener below finishes
        // the activity.
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // Close ends the activity as well as the dialog.
                finish();
            }
        });

        gpsDialog = builder.create();
        // show() comes before setLayout and the findViewById calls below because the AlertDialog
        // builds its content and buttons when shown.
        gpsDialog.show();
        Window window = gpsDialog.getWindow();
        if(window != null) {
            // The dialog spans the full screen width; its height follows the content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        gpsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        Button positiveButton = gpsDialog.findViewById(android.R.id.button1);
        positiveButton.setTextSize(18);
        // A null transformation method keeps the label's case as written instead of the style's
        // all-caps.
        positiveButton.setTransformationMethod(null);
        Button negativeButton = gpsDialog.findViewById(android.R.id.button2);
        negativeButton.setTextSize(18);
        Button neutralButton = gpsDialog.findViewById(android.R.id.button3);
        neutralButton.setTextSize(18);

        gpsStateTv = gpsDialog.findViewById(R.id.gpsStateTv);
        satellitesInViewTv = gpsDialog.findViewById(R.id.satellitesInViewTv);
        satellitesInUseTv = gpsDialog.findViewById(R.id.satellitesInUseTv);
        latitudeTv = gpsDialog.findViewById(R.id.latitudeTv);
        longitudeTv = gpsDialog.findViewById(R.id.longitudeTv);
        altitudeTv = gpsDialog.findViewById(R.id.altitudeTv);
        speedTv = gpsDialog.findViewById(R.id.speedTv);
        accuracyTv = gpsDialog.findViewById(R.id.accuracyTv);

        Button agpsButton = gpsDialog.findViewById(R.id.agpsButton);
        agpsButton.setTransformationMethod(null);
        agpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceGpsData.refreshAgps();
            }
        });

        // The initial fill uses the static getters, so values appear before the next broadcast
        // arrives.
        if(ServiceGpsData.isEnabled()) {
            gpsStateTv.setText(getText(R.string.enabled));
            gpsStateTv.setTextColor(getResources().getColor(R.color.colorGreen));
        } else {
            gpsStateTv.setText(getText(R.string.disabled));
            gpsStateTv.setTextColor(getResources().getColor(R.color.colorRed));
        }
        satellitesInViewTv.setText(String.valueOf(ServiceGpsData.getSatellitesInView()));
        int satellitesInUse = ServiceGpsData.getSatellitesInUse();
        satellitesInUseTv.setText(String.valueOf(satellitesInUse));
        // Below 4 is red, 4 or 5 is yellow and 6 or more is green; for example 3 is red, 5 is
        // yellow and 7 is green.
        if(satellitesInUse < 4) {
            satellitesInUseTv.setTextColor(getResources().getColor(R.color.colorRed));
        } else if(satellitesInUse < 6) {
            satellitesInUseTv.setTextColor(getResources().getColor(R.color.colorYellow));
        } else {
            satellitesInUseTv.setTextColor(getResources().getColor(R.color.colorGreen));
        }
        // Each value shows four decimals in the configuration locale, so 47.123456 reads 47.1235,
        // or 47,1235 where the comma is the decimal mark.
        latitudeTv.setText(String.format(getResources().getConfiguration().locale, "%.4f", ServiceGpsData.getLatitude()));
        longitudeTv.setText(String.format(getResources().getConfiguration().locale, "%.4f", ServiceGpsData.getLongitude()));
        altitudeTv.setText(String.format(getResources().getConfiguration().locale, "%.4f", ServiceGpsData.getAltitude()));
        speedTv.setText(String.format(getResources().getConfiguration().locale, "%.4f", ServiceGpsData.getSpeed()));
        accuracyTv.setText(String.format(getResources().getConfiguration().locale, "%.4f", ServiceGpsData.getAccuracy()));
    }

    // GPS Broadcast Receiver
    private class GpsStateReceiver extends BroadcastReceiver {
        /**
         * Every extra is an optional string, and a field changes only when its extra is present,
         * so a broadcast may carry any subset of values.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String gpsEnabled = intent.getStringExtra("gpsEnabled");
                String satellitesInView = intent.getStringExtra("satellitesInView");
                String satellitesInUse = intent.getStringExtra("satellitesInUse");
                String latitude = intent.getStringExtra("latitude");
                String longitude = intent.getStringExtra("longitude");
                String altitude = intent.getStringExtra("altitude");
                String speed = intent.getStringExtra("speed");
                String accuracy = intent.getStringExtra("accuracy");

                // Only the exact strings true and false change the state; any other value leaves
                // it unchanged.
                if (gpsEnabled != null) {
                    if (gpsEnabled.equals("true")) {
                        gpsStateTv.setText(getText(R.string.enabled));
                        gpsStateTv.setTextColor(getResources().getColor(R.color.colorGreen));
                    } else if (gpsEnabled.equals("false")) {
                        gpsStateTv.setText(getText(R.string.disabled));
                        gpsStateTv.setTextColor(getResources().getColor(R.color.colorRed));
                    }
                }
                if (satellitesInView != null) {
                    satellitesInViewTv.setText(satellitesInView);
                }
                if (satellitesInUse != null) {
                    satellitesInUseTv.setText(satellitesInUse);
                    // These are the same thresholds as the initial fill. setText runs before
                    // parseInt, so non-numeric text still shows, then NumberFormatException jumps
                    // to the catch, keeping the old color and skipping the remaining fields.
                    if(Integer.parseInt(satellitesInUse) < 4) {
                        satellitesInUseTv.setTextColor(getResources().getColor(R.color.colorRed));
                    } else if(Integer.parseInt(satellitesInUse) < 6) {
                        satellitesInUseTv.setTextColor(getResources().getColor(R.color.colorYellow));
                    } else {
                        satellitesInUseTv.setTextColor(getResources().getColor(R.color.colorGreen));
                    }
                }
                if (latitude != null) {
                    // Unparsable text jumps to the catch and skips the fields after it.
                    latitudeTv.setText(String.format(getResources().getConfiguration().locale, "%.4f", Double.parseDouble(latitude)));
                }
                if (longitude != null) {
                    longitudeTv.setText(String.format(getResources().getConfiguration().locale, "%.4f", Double.parseDouble(longitude)));
                }
                if (altitude != null) {
                    altitudeTv.setText(String.format(getResources().getConfiguration().locale, "%.4f", Double.parseDouble(altitude)));
                }
                if (speed != null) {
                    speedTv.setText(String.format(getResources().getConfiguration().locale, "%.4f", Double.parseDouble(speed)));
                }
                if (accuracy != null) {
                    accuracyTv.setText(String.format(getResources().getConfiguration().locale, "%.4f", Double.parseDouble(accuracy)));
                }
            } catch (Exception e) {
                // Errors are logged and the rest of this broadcast is dropped, while the receiver
                // stays registered.
                Log.e("DialogGpsTest", e.toString());
            }
        }
    }
}
