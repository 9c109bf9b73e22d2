/*
 * Shows a network status screen as an AlertDialog inside a themed Activity, with rows for
 * connection state, network type, internet reachability, two servers and response time. onCreate
 * registers receivers for the "NET_DATA" and "PING" broadcasts, then builds the dialog and fills
 * every row from TordaTiaDriver's static getters. After that, each broadcast overwrites only the
 * rows it carries. The TextView fields are shared between the dialog code and both receivers.
 * Broadcasts for receivers registered without a handler arrive on the main thread, so none is
 * handled before onCreate returns and the views are looked up. Closing or cancelling the dialog
 * finishes the activity, and onDestroy unregisters both receivers and dismisses the dialog.
 */
package com.tordatia.fastaxidriver.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class DialogNetTest extends Activity {
    /**
     * Row views looked up from the dialog in showNetTestDialog and written both there and by the
     * two receivers.
     */
    private TextView internetView, server1View, server2View, netStateView, networkTypeView, responseTimeView;
    /**
     * Kept so onDestroy can unregister the exact instance; it is reset to null afterwards so a
     * second unregister cannot happen.
     */
    private NetDataReceiver netDataReceiver = null;
    private PingReceiver pingReceiver = null;
    private AlertDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate so it is in place before any window or view is
        // created.
        if (TordaTiaDriver.getCityInfo().isDayTheme()) setTheme(R.style.AppThemeDialogDay);
        else setTheme(R.style.AppThemeDialogNight);

        super.onCreate(savedInstanceState);

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        netDataReceiver = new NetDataReceiver();
        // Only senders holding TordaTiaDriver.BROADCAST_PERMISSION can reach this receiver, and
        // the null handler means onReceive runs on the main thread.
        registerReceiver(netDataReceiver, new IntentFilter("NET_DATA"), TordaTiaDriver.BROADCAST_PERMISSION, null);

        pingReceiver = new PingReceiver();
        registerReceiver(pingReceiver, new IntentFilter("PING"), TordaTiaDriver.BROADCAST_PERMISSION, null);

        // Runs after both receivers are registered, and fills the rows with starting values that
        // later broadcasts may replace.
        showNetTestDialog();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to views inflated by this
        // activity, including the dialog layout.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onDestroy() {
        // The null checks skip receivers that were never registered or already released.
        if (netDataReceiver != null) {
            unregisterReceiver(netDataReceiver);
            netDataReceiver = null;
        }
        if (pingReceiver != null) {
            unregisterReceiver(pingReceiver);
            pingReceiver = null;
        }
        // Closed with the activity, or its window leaks.
        if (dialog != null) {
            dialog.dismiss();
        }

        super.onDestroy();
    }

    @SuppressLint("InflateParams")
    private void showNetTestDialog() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = null;
        if (inflater != null) dialogView = inflater.inflate(R.layout.dialog_net_test, null);

        Builder builder = new Builder(this);

        TextView title = new TextView(this);
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        // The span covers the whole title string, from 0 to its length, so the entire title is
        // drawn in the bold font.
        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/Roboto-Bold.ttf"));
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(getString(R.string.network));
        ssb.setSpan(typefaceSpan, 0, getString(R.string.network).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(ssb, TextView.BufferType.SPANNABLE);
        title.setTextSize(22);
        builder.setCustomTitle(title);
        builder.setView(dialogView);
        // Back or tapping outside counts as a cancel, which the listener below turns into
        // finish().
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // Dismissing the dialog alone would leave an empty activity behind, so the
                // activity is finished too.
                DialogNetTest.this.finish();
            }
        });
        // The dialog's view tree, buttons included, is built by show(), so the button and row
        // lookups below must come after it.
        dialog = builder.create();
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // The width is set after show() so the window spans the screen instead of keeping the
            // default dialog width.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        dialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogNetTest.this.finish();
            }
        });
        // button1 is the positive "close" button, and removing its transformation method keeps its
        // text as written instead of in capitals.
        Button btn = (Button) dialog.findViewById(android.R.id.button1);
        btn.setTextSize(18);
        btn.setTransformationMethod(null);
        btn = (Button) dialog.findViewById(android.R.id.button2);
        btn.setTextSize(18);
        btn = (Button) dialog.findViewById(android.R.id.button3);
        btn.setTextSize(18);

        netStateView = (TextView) dialog.findViewById(R.id.netStateTv);
        networkTypeView = (TextView) dialog.findViewById(R.id.networkTypeTv);
        responseTimeView = (TextView) dialog.findViewById(R.id.responseTimeTv);
        internetView = (TextView) dialog.findViewById(R.id.connectionInetTv);
        server1View = (TextView) dialog.findViewById(R.id.connectionSrv1Tv);
        server2View = (TextView) dialog.findViewById(R.id.connectionSrv2Tv);

        // These starting values come from TordaTiaDriver and stay until a NET_DATA broadcast
        // replaces them row by row.
        if (TordaTiaDriver.isNetworkConnected()) {
            netStateView.setText(getText(R.string.enabled));
            netStateView.setTextColor(getResources().getColor(R.color.colorGreen));
        } else {
            netStateView.setText(getText(R.string.disabled));
            netStateView.setTextColor(getResources().getColor(R.color.colorRed));
        }

        // When offline, the type and reachability rows are not touched and keep whatever the
        // layout shows.
        if (TordaTiaDriver.isNetworkConnected()) {
            networkTypeView.setText(TordaTiaDriver.getNetworkType());
            // Generation 2 is green, 1 is yellow, and 0 or any other value is red.
            switch (TordaTiaDriver.getNetworkGeneration()) {
                case 2:
                    networkTypeView.setTextColor(getResources().getColor(R.color.colorGreen));
                    break;
                case 1:
                    networkTypeView.setTextColor(getResources().getColor(R.color.colorYellow));
                    break;
                case 0:
                    networkTypeView.setTextColor(getResources().getColor(R.color.colorRed));
                    break;
                default:
                    networkTypeView.setTextColor(getResources().getColor(R.color.colorRed));
                    break;
            }
            // Each reachability flag maps to green "yes" or red "no".
            if (TordaTiaDriver.isGoogleReachable()) {
                internetView.setText(getText(R.string.yes));
                internetView.setTextColor(getResources().getColor(R.color.colorGreen));
            } else {
                internetView.setText(getText(R.string.no));
                internetView.setTextColor(getResources().getColor(R.color.colorRed));
            }
            if (TordaTiaDriver.isServer1Reachable()) {
                server1View.setText(getText(R.string.yes));
                server1View.setTextColor(getResources().getColor(R.color.colorGreen));
            } else {
                server1View.setText(getText(R.string.no));
                server1View.setTextColor(getResources().getColor(R.color.colorRed));
            }
            if (TordaTiaDriver.isServer2Reachable()) {
                server2View.setText(getText(R.string.yes));
                server2View.setTextColor(getResources().getColor(R.color.colorGreen));
            } else {
                server2View.setText(getText(R.string.no));
                server2View.setTextColor(getResources().getColor(R.color.colorRed));
            }
        }
        // The ping is read even when offline, but in that case it is not shown.
        double ping = TordaTiaDriver.getPing();
        if (!TordaTiaDriver.isNetworkConnected()) {
            responseTimeView.setText("0");
            responseTimeView.setTextColor(getResources().getColor(R.color.colorGrey));
        } else {
            // The value is formatted to two decimals in the device locale, and the colour follows
            // fixed thresholds. For example, 2.5 shows as "2.50" (or "2,50" in a comma locale) in
            // yellow, because it is not below 1 but is below 3. A value of 3 or more is red.
            responseTimeView.setText(String.format(getResources().getConfiguration().locale, "%.2f", ping));
            if (ping < 1) responseTimeView.setTextColor(getResources().getColor(R.color.colorGreen));
            else if (ping < 3) responseTimeView.setTextColor(getResources().getColor(R.color.colorYellow));
            else responseTimeView.setTextColor(getResources().getColor(R.color.colorRed));
        }
    }

    /**
     * Updates only the response time row, applying the same offline and threshold rules as
     * showNetTestDialog.
     */
    private class PingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A missing "ping" extra reads as 0, which shows as "0.00" in green when
                // connected.
                double ping = intent.getDoubleExtra("ping", 0);
                // Connectivity is checked live from TordaTiaDriver, not from the intent, so an
                // offline device shows a grey "0" whatever ping was sent.
                if (!TordaTiaDriver.isNetworkConnected()) {
                    responseTimeView.setText("0");
                    responseTimeView.setTextColor(getResources().getColor(R.color.colorGrey));
                } else {
                    responseTimeView.setText(String.format(getResources().getConfiguration().locale, "%.2f", ping));
                    if (ping < 1) responseTimeView.setTextColor(getResources().getColor(R.color.colorGreen));
                    else if (ping < 3) responseTimeView.setTextColor(getResources().getColor(R.color.colorYellow));
                    else responseTimeView.setTextColor(getResources().getColor(R.color.colorRed));
                }
            } catch (Exception e) {
                Log.e("DialogNetTest",e.toString());
            }
        }
    }

    /**
     * Applies a partial update, where each string extra is optional and a null extra leaves its
     * row unchanged.
     */
    private class NetDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The flag extras carry the strings "true" or "false", and any other text is
                // ignored.
                String state = intent.getStringExtra("netConnected");
                String network = intent.getStringExtra("networkType");
                String quality = intent.getStringExtra("networkQuality");
                String availability = intent.getStringExtra("googleAvail");
                String availabilitySrv1 = intent.getStringExtra("Srv1Avail");
                String availabilitySrv2 = intent.getStringExtra("Srv2Avail");
                if (state != null) {
                    if (state.equals("true")) {
                        netStateView.setText(getText(R.string.enabled));
                        netStateView.setTextColor(getResources().getColor(R.color.colorGreen));
                    } else if (state.equals("false")) {
                        netStateView.setText(getText(R.string.disabled));
                        netStateView.setTextColor(getResources().getColor(R.color.colorRed));
                    }
                }
                if (network != null) {
                    // The type text and its colour come from separate extras, so one can change
                    // without the other.
                    networkTypeView.setText(network);
                }
                if (quality != null) {
                    // quality must be a decimal integer. A non-numeric value throws
                    // NumberFormatException, which is caught below, so the internet and server
                    // rows in the same broadcast are then skipped.
                    switch (Integer.parseInt(quality)) {
                        // Uses the same colour scale as the generation switch in
                        // showNetTestDialog: 2 green, 1 yellow, anything else red.
                        case 2:
                            networkTypeView.setTextColor(getResources().getColor(R.color.colorGreen));
                            break;
                        case 1:
                            networkTypeView.setTextColor(getResources().getColor(R.color.colorYellow));
                            break;
                        case 0:
                            networkTypeView.setTextColor(getResources().getColor(R.color.colorRed));
                            break;
                        default:
                            networkTypeView.setTextColor(getResources().getColor(R.color.colorRed));
                            break;
                    }
                }
                // The internet row and both server rows follow one rule: "true" gives green "yes"
                // and "false" gives red "no".
                if (availability != null) {
                    if (availability.equals("true")) {
                        internetView.setText(getText(R.string.yes));
                        internetView.setTextColor(getResources().getColor(R.color.colorGreen));
                    } else if (availability.equals("false")) {
                        internetView.setText(getText(R.string.no));
                        internetView.setTextColor(getResources().getColor(R.color.colorRed));
                    }
                }
                if (availabilitySrv1 != null) {
                    if (availabilitySrv1.equals("true")) {
                        server1View.setText(getText(R.string.yes));
                        server1View.setTextColor(getResources().getColor(R.color.colorGreen));
                    } else if (availabilitySrv1.equals("false")) {
                        server1View.setText(getText(R.string.no));
                        server1View.setTextColor(getResources().getColor(R.color.colorRed));
                    }
                }
                if (availabilitySrv2 != null) {
                    if (availabilitySrv2.equals("true")) {
                        server2View.setText(getText(R.string.yes));
                        server2View.setTextColor(getResources().getColor(R.color.colorGreen));
                    } else if (availabilitySrv2.equals("false")) {
                        server2View.setText(getText(R.string.no));
                        server2View.setTextColor(getResources().getColor(R.color.colorRed));
                    }
                }
            } catch (Exception e) {
                // A failure part way through leaves the rows already updated in place and the rest
                // unchanged.
                e.printStackTrace();
            }
        }
    }
}
