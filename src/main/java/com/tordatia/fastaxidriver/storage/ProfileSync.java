/*
 * Refreshes the driver profile. fetchProfile starts a BackgroundTask that asks the server for it,
 * and DriverProfileParser turns the response into profileListener callbacks. The listener either
 * builds, publishes, stores and announces a new DriverProfile, or republishes the stored one.
 * Unlike the list-based sync classes, this listener keeps no fields, so each callback stands on
 * its own.
 */
package com.tordatia.fastaxidriver.storage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.callbacks.ProfileListener;
import com.tordatia.fastaxidriver.misc.BackgroundTask;
import com.tordatia.fastaxidriver.models.DriverProfile;
import com.tordatia.fastaxidriver.parser.DriverProfileParser;

import java.util.concurrent.RejectedExecutionException;

/**
 * Fetches the driver profile, publishes it with TordaTiaDriver.setCurrentProfile, stores it through
 * DriverProfile.saveProfile and broadcasts "profile". When the fetch fails, the stored profile is
 * republished instead.
 */
public class ProfileSync {

    /**
     * Uses the thread pool from API 12 up and execute below. A rejected task is only logged, so
     * the current profile stays published.
     */
    public static void fetchProfile() {
        try {
            if (Build.VERSION.SDK_INT > 11) new FetchProfileTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
            else new FetchProfileTask().execute();
        } catch(RejectedExecutionException e) {
            Log.e("ProfileSettings", e.toString());
        }
    }

    private static class FetchProfileTask extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            // No network gives a null response for the parser to handle.
            if(!TordaTiaDriver.isNetworkAvailable()) return null;
            return TordaTiaDriver.getProfile().getDriverProfile();
        }
        @Override
        protected void onPostExecute(final String response) {
            DriverProfileParser.parse(response, profileListener);
        }
    }

    /**
     * Broadcast with the "ACTIONS" extra set to "profile" so receivers can tell it from the price
     * and sector updates.
     */
    private static void broadcastProfileUpdate() {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= 12) intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction("ACTIONS");
        intent.putExtra("ACTIONS", "profile");
        Context context = TordaTiaDriver.getAppContext().getApplicationContext();
        context.sendBroadcast(intent);
    }

    private static final ProfileListener profileListener = new ProfileListener() {
        @Override
        public void onProfile(String driver_name, String driver_wphone, String driver_hphone, int car_type_id,
                      String car_type_name, int car_color_id, String car_number, String login_name,
                      Bitmap driver_image, Bitmap car_image, double driver_rate, int driver_rate_total,
                      int driver_license, boolean car_trunk, boolean car_low_landing, boolean car_tinted,
                      boolean car_credit_card, boolean car_conditioner, boolean car_terminal,
                      boolean car_animals, boolean car_childseat, int driver_auto_sector) {
            // Arguments are passed in the order onProfile receives them. Several neighbours share
            // a type, such as the eight car booleans, so their order must match DriverProfile's
            // constructor.
            DriverProfile currProfile = new DriverProfile(driver_name, driver_wphone, driver_hphone, car_type_id,
                    car_type_name, car_color_id, car_number, login_name,
                    driver_image, car_image, driver_rate, driver_rate_total,
                    driver_license, car_trunk, car_low_landing, car_tinted,
                    car_credit_card, car_conditioner, car_terminal,
                    car_animals, car_childseat, driver_auto_sector);
            // Publishing comes before saving and broadcasting, so a receiver woken by the
            // broadcast reads the new profile from TordaTiaDriver.
            TordaTiaDriver.setCurrentProfile(currProfile);
            DriverProfile.saveProfile(currProfile);
            broadcastProfileUpdate();
        }
        @Override
        public void onFailure() {
            // fall back to the stored profile
            TordaTiaDriver.setCurrentProfile(DriverProfile.loadProfile());
            // The failure path broadcasts too, so receivers refresh whichever profile ended up
            // published.
            broadcastProfileUpdate();
        }
    };
}
