/*
 * Shows start-up progress while the app loads its data from the server as a chain of steps.
 * ActionReceiver listens for "ACTIONS" broadcasts whose extra of the same name names a finished
 * step, then shows a percentage and starts the next step. After holiday prices it opens
 * DialogDownloadSound, and that dialog's result becomes a final "sound_archive" broadcast, which
 * loads preferences and switches to ActivityApplication. The receiver is registered in onCreate
 * before the first step starts and unregistered in onDestroy.
 */
package com.tordatia.fastaxidriver.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.storage.AdditionalPricesSync;
import com.tordatia.fastaxidriver.storage.DriverSettingsSync;
import com.tordatia.fastaxidriver.storage.FreeIntervalsSync;
import com.tordatia.fastaxidriver.storage.HolidayPricesSync;
import com.tordatia.fastaxidriver.storage.MandatoryIntervalsSync;
import com.tordatia.fastaxidriver.storage.PriceStepsSync;
import com.tordatia.fastaxidriver.storage.PricesSync;
import com.tordatia.fastaxidriver.storage.ProfileSync;
import com.tordatia.fastaxidriver.storage.SectorsSync;
import com.tordatia.fastaxidriver.storage.PreferencesStore;
import com.tordatia.fastaxidriver.dialogs.DialogDownloadSound;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ActivitySplashScreen extends Activity {

    private TextView progressText;
    /**
     * Kept so onDestroy can unregister the same instance.
     */
    private ActionReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_splash_screen);
        receiver = new ActionReceiver();
        IntentFilter intentFilter = new IntentFilter("ACTIONS");
        // Registered before startLoading so the first finished step cannot be missed; only senders
        // holding TordaTiaDriver.BROADCAST_PERMISSION reach it.
        registerReceiver(receiver, intentFilter, TordaTiaDriver.BROADCAST_PERMISSION, null);
        startLoading();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; without it the destroyed activity would leak
        // the receiver.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply font attributes when the layout is
        // inflated.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void startLoading() {
        Log.d("ActivitySplashScreen", "loading profile");
        ((TextView) findViewById(R.id.versionTv)).setText(getResources().getString(R.string.version, "1.0.13"));
        // Must be assigned before fetchProfile starts, because the receiver writes to it once the
        // profile step finishes.
        progressText = (TextView) findViewById(R.id.progressPercentsTv);
        // First link of the chain; every later step is started from onReceive.
        ProfileSync.fetchProfile();
    }

    private class ActionReceiver extends BroadcastReceiver {
        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context windowContext, Intent intent) {
            try {
                // Broadcasts without this extra, or with a name not listed below, change nothing.
                String actionType = intent.getStringExtra("ACTIONS");
                if (actionType != null) {
                    // Each finished loading step broadcasts its name and triggers the next one
                    switch (actionType) {
                        case "profile":
                            Log.d("ActivitySplashScreen", "loading settings");
                            progressText.setText("10%");
                            DriverSettingsSync.refresh();
                            break;
                        case "settings":
                            Log.d("ActivitySplashScreen", "loading sectors");
                            progressText.setText("20%");
                            SectorsSync.fetchSectors();
                            break;
                        case "sectors":
                            Log.d("ActivitySplashScreen", "loading intervals 1");
                            progressText.setText("30%");
                            MandatoryIntervalsSync.refresh();
                            break;
                        case "mandatory_intervals":
                            Log.d("ActivitySplashScreen", "loading intervals 2");
                            progressText.setText("40%");
                            FreeIntervalsSync.refresh();
                            break;
                        case "free_intervals":
                            Log.d("ActivitySplashScreen", "loading prices");
                            progressText.setText("50%");
                            PricesSync.fetchPrices();
                            break;
                        case "prices":
                            Log.d("ActivitySplashScreen", "loading price steps");
                            progressText.setText("60%");
                            PriceStepsSync.fetchSteps();
                            break;
                        case "prices_steps":
                            Log.d("ActivitySplashScreen", "loading additional prices");
                            progressText.setText("70%");
                            AdditionalPricesSync.sync();
                            break;
                        case "additional_prices":
                            Log.d("ActivitySplashScreen", "loading holiday prices");
                            progressText.setText("80%");
                            HolidayPricesSync.refresh();
                            break;
                        case "holiday_prices":
                            Log.d("ActivitySplashScreen", "checking for sound");
                            progressText.setText("90%");
                            Intent dialogWindow = new Intent(ActivitySplashScreen.this, DialogDownloadSound.class);
                            // The result for code 1005 is handled in onActivityResult, which sends
                            // the final step.
                            startActivityForResult(dialogWindow, 1005);
                            break;
                        case "sound_archive":
                            Log.d("ActivitySplashScreen", "Loading Application Activity");
                            progressText.setText("100%");
                            PreferencesStore.loadPreferences();
                            Intent mainWindow = new Intent(ActivitySplashScreen.this, ActivityApplication.class);
                            // Finishing first keeps the splash screen off the back stack.
                            finish();
                            startActivity(mainWindow);
                            break;
                    }
                }
            } catch (Exception e) {
                // A failure in any step is only logged, so the chain stops and the screen stays at
                // its last percentage.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result from the sound dialog, including a cancel, continues the chain. The step is
        // broadcast so that it passes through the same receiver as the sync steps.
        if (requestCode == 1005) {
            Intent updateIntent = new Intent();
            // Also delivers to packages in the stopped state; the flag exists only from API 12.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) updateIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            updateIntent.setAction("ACTIONS");
            updateIntent.putExtra("ACTIONS", "sound_archive");
            sendBroadcast(updateIntent);
        }
    }
}
