/*
 * Keeps one row of driver settings in sync between the server, the local driver_settings table and
 * the app-wide value held by TordaTiaDriver. refresh starts a SettingsLoader, which fetches the
 * raw text in the background and passes it to DriverSettingsParser along with the shared
 * settingsListener. A parsed result goes through commitSettings, which publishes it with
 * setRouteInfo, writes it with writeSettings and broadcasts "settings". reloadSettings skips the
 * network and republishes what readSettings finds in the table. readSettings and writeSettings
 * must agree on column names and on the 1/0 encoding of booleans, since each setting makes that
 * round trip.
 */
package com.tordatia.fastaxidriver.storage;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.callbacks.SettingsListener;
import com.tordatia.fastaxidriver.misc.BackgroundTask;
import com.tordatia.fastaxidriver.misc.DatabaseHelper;
import com.tordatia.fastaxidriver.models.DriverSettings;
import com.tordatia.fastaxidriver.parser.DriverSettingsParser;

import java.util.concurrent.RejectedExecutionException;

/**
 * Настройки водителя: загрузка с сервера и хранение в локальной базе
 */
public class DriverSettingsSync {
    /**
     * One shared listener filled by DriverSettingsParser. It is static, so every loader run publishes
     * into the same place.
     */
    private static final SettingsListener settingsListener = new SettingsListener() {
        // The steps run in a fixed order: publish in memory, then persist, then broadcast. By the
        // time the "settings" broadcast goes out, both the value given to setRouteInfo and the
        // driver_settings row already hold the new settings.
        @Override
        public void commitSettings(boolean canWorkWoGps, int sendGpsInterval, boolean canCallPassenger, boolean canConference, boolean canMsgDrivers, boolean canMsgOperator, boolean canMsgAll, boolean canLate, boolean canTransferOrder, boolean canCancelOrder, boolean canChangeBalance, int minBalanceValue, int maxBalanceValue, boolean canChangeProfile, boolean canChangeProfileCar, boolean canChangeProfileAdditional, boolean showOrderText, boolean showBonusOrderText, String bonusOrderText, boolean showOrderIntervals, int defaultInterval, boolean canPause, boolean canSeeDriversOnMap, boolean canSelectPrices, boolean useOutCityPrices, boolean showAfterDot, int taximeterRoundType, boolean canPauseTaximeter, boolean canUseFilters, int minFilterRadius, int maxFilterRadius, boolean canGivePlace, String currency, String phonePattern, String taxiName, String soundPath, int taximeterMinSpeed, int taximeterMaxStopTime, int mapCacheZoomMin, int mapCacheZoomMax, double mapCacheNorth, double mapCacheEast, double mapCacheSouth, double mapCacheWest, int maxSearchDistance, boolean radiusSearchEnabled) {
            // Every argument is positional and many share a type, for example minBalanceValue and
            // maxBalanceValue are both int. Swapping two of them still compiles but stores the
            // values under the wrong meaning. The same order is used by readSettings when it
            // builds its result, so changes must be made in both places.
            DriverSettings settings = new DriverSettings(canWorkWoGps, sendGpsInterval, canCallPassenger, canConference, canMsgDrivers, canMsgOperator, canMsgAll, canLate, canTransferOrder, canCancelOrder, canChangeBalance, minBalanceValue, maxBalanceValue, canChangeProfile, canChangeProfileCar, canChangeProfileAdditional, showOrderText, showBonusOrderText, bonusOrderText, showOrderIntervals, defaultInterval, canPause, canSeeDriversOnMap, canSelectPrices, useOutCityPrices, showAfterDot, taximeterRoundType, canPauseTaximeter, canUseFilters, minFilterRadius, maxFilterRadius, canGivePlace, currency, phonePattern, taxiName, soundPath, taximeterMinSpeed, taximeterMaxStopTime, mapCacheZoomMin, mapCacheZoomMax, mapCacheNorth, mapCacheEast, mapCacheSouth, mapCacheWest, maxSearchDistance, radiusSearchEnabled);
            TordaTiaDriver.setRouteInfo(settings);
            writeSettings(settings);
            notifySettingsChanged();
        }

        // Rebuilds the settings only from what driver_settings holds, with no network data. It
        // sends the same "settings" broadcast as commitSettings, so a receiver cannot tell a
        // reload from fresh server data.
        @Override
        public void reloadSettings() {
            TordaTiaDriver.setRouteInfo(readSettings());
            notifySettingsChanged();
        }
    };

    /**
     * Fetches the raw settings text off the main thread and hands it to DriverSettingsParser, which
     * calls back into settingsListener.
     */
    private static class SettingsLoader extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // When offline, no request is made and null is returned. onPostExecute still passes
            // that null on to the parser.
            if (!TordaTiaDriver.isNetworkAvailable()) return null;
            // The response text is returned unchanged. All interpretation, including what happens
            // with null, is left to DriverSettingsParser.
            return TordaTiaDriver.getProfile().requestDriverSettings();
        }

        @Override
        protected void onPostExecute(String result) {
            // Every loader run reports to the one static settingsListener. The listener therefore
            // decides whether the result is committed or the stored settings are reloaded.
            DriverSettingsParser.parse(result, settingsListener);
        }
    }

    /**
     * Entry point for fetching settings; each call creates a new SettingsLoader. Nothing here
     * prevents two refreshes from overlapping, and each one that completes reaches the shared
     * listener and may write the table.
     */
    public static void refresh() {
        try {
            // On API 12 and above the loader is submitted to BackgroundTask.THREAD_POOL_EXECUTOR.
            // On API 11 or lower, for example SDK_INT 11, the plain execute() path is taken
            // instead.
            if (Build.VERSION.SDK_INT > 11) {
                new SettingsLoader().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
            } else {
                new SettingsLoader().execute();
            }
        } catch (RejectedExecutionException e) {
            // A rejected task is only logged under "DriverSettings" and swallowed. No listener
            // method runs, so the in-memory settings, the table and receivers are all left as they
            // were.
            Log.e("DriverSettings", e.toString());
        }
    }

    /**
     * Every Sync class in this package sends the same action "ACTIONS" with a different "ACTIONS"
     * extra: "settings" here, and "free_intervals", "holiday_prices" or "mandatory_intervals"
     * elsewhere. Receivers tell the sources apart by that extra.
     */
    private static void notifySettingsChanged() {
        Intent intent = new Intent();
        // FLAG_INCLUDE_STOPPED_PACKAGES exists only from API 12. It lets the broadcast reach
        // receivers in packages that are in the stopped state.
        if(Build.VERSION.SDK_INT >= 12){
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        intent.setAction("ACTIONS");
        intent.putExtra("ACTIONS", "settings");
        TordaTiaDriver.getAppContext().getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Opens a fresh readable database through a new DatabaseHelper on each call and queries every
     * row of driver_settings, with no selection and no ordering.
     */
    private static DriverSettings readSettings() {
        SQLiteDatabase db = new DatabaseHelper(TordaTiaDriver.getAppContext()).getReadableDatabase();
        String[] columns = new String[]{"can_work_wo_gps", "send_gps_interval", "can_call_passenger", "can_conference", "can_msg_drivers", "can_msg_operator", "can_msg_all", "can_late", "can_transfer_order", "can_cancel_order", "can_change_balance", "min_balance_value", "max_balance_value", "can_change_profile", "can_change_profile_car", "can_change_profile_additional", "show_order_text", "show_bonus_order_text", "bonus_order_text", "show_order_intervals", "default_interval", "can_pause", "can_see_drivers_on_map", "can_select_prices", "use_out_city_prices", "show_after_dot", "taximeter_round_type", "can_pause_taximeter", "can_use_filters", "min_filter_radius", "max_filter_radius", "can_give_place", "currency", "phone_pattern", "taxi_name", "sound_path", "taximeter_min_speed", "taximeter_max_stop_time", "map_cache_zoom_min", "map_cache_zoom_max", "map_cache_north", "map_cache_east", "map_cache_south", "map_cache_west", "max_search_distance", "radius_search_enabled"};
        Cursor c = db.query("driver_settings", columns, null, null, null, null, null);
        // These defaults (false, 0 or null) are what the result carries when the table has no
        // rows, because the loop below then never assigns anything.
        boolean canWorkWoGps = false;
        int sendGpsInterval = 0;
        boolean canCallPassenger = false;
        boolean canConference = false;
        boolean canMsgDrivers = false;
        boolean canMsgOperator = false;
        boolean canMsgAll = false;
        boolean canLate = false;
        boolean canTransferOrder = false;
        boolean canCancelOrder = false;
        boolean canChangeBalance = false;
        int minBalanceValue = 0;
        int maxBalanceValue = 0;
        boolean canChangeProfile = false;
        boolean canChangeProfileCar = false;
        boolean canChangeProfileAdditional = false;
        boolean showOrderText = false;
        boolean showBonusOrderText = false;
        String bonusOrderText = null;
        boolean showOrderIntervals = false;
        int defaultInterval = 0;
        boolean canPause = false;
        boolean canSeeDriversOnMap = false;
        boolean canSelectPrices = false;
        boolean useOutCityPrices = false;
        boolean showAfterDot = false;
        int taximeterRoundType = 0;
        boolean canPauseTaximeter = false;
        boolean canUseFilters = false;
        int minFilterRadius = 0;
        int maxFilterRadius = 0;
        boolean canGivePlace = false;
        String currency = null;
        String phonePattern = null;
        String taxiName = null;
        String soundPath = null;
        int taximeterMinSpeed = 0;
        int taximeterMaxStopTime = 0;
        int mapCacheZoomMin = 0;
        int mapCacheZoomMax = 0;
        double mapCacheNorth = 0;
        double mapCacheEast = 0;
        double mapCacheSouth = 0;
        double mapCacheWest = 0;
        int maxSearchDistance = 0;
        boolean radiusSearchEnabled = false;
        // Each row overwrites all locals, so with several rows the last one the cursor returns
        // wins. With exactly one row the result is that row.
        while (c.moveToNext()) {
            // Booleans are stored as integers and only the value 1 reads as true. A stored 0, or
            // any other value such as 2, reads as false, which matches writeSettings writing 1 or
            // 0.
            canWorkWoGps = c.getInt(c.getColumnIndex("can_work_wo_gps")) == 1;
            sendGpsInterval = c.getInt(c.getColumnIndex("send_gps_interval"));
            canCallPassenger = c.getInt(c.getColumnIndex("can_call_passenger")) == 1;
            canConference = c.getInt(c.getColumnIndex("can_conference")) == 1;
            canMsgDrivers = c.getInt(c.getColumnIndex("can_msg_drivers")) == 1;
            canMsgOperator = c.getInt(c.getColumnIndex("can_msg_operator")) == 1;
            canMsgAll = c.getInt(c.getColumnIndex("can_msg_all")) == 1;
            canLate = c.getInt(c.getColumnIndex("can_late")) == 1;
            canTransferOrder = c.getInt(c.getColumnIndex("can_transfer_order")) == 1;
            canCancelOrder = c.getInt(c.getColumnIndex("can_cancel_order")) == 1;
            canChangeBalance = c.getInt(c.getColumnIndex("can_change_balance")) == 1;
            minBalanceValue = c.getInt(c.getColumnIndex("min_balance_value"));
            maxBalanceValue = c.getInt(c.getColumnIndex("max_balance_value"));
            canChangeProfile = c.getInt(c.getColumnIndex("can_change_profile")) == 1;
            canChangeProfileCar = c.getInt(c.getColumnIndex("can_change_profile_car")) == 1;
            canChangeProfileAdditional = c.getInt(c.getColumnIndex("can_change_profile_additional")) == 1;
            showOrderText = c.getInt(c.getColumnIndex("show_order_text")) == 1;
            showBonusOrderText = c.getInt(c.getColumnIndex("show_bonus_order_text")) == 1;
            // getString returns null when the column is NULL, so text settings such as
            // bonusOrderText, currency and soundPath can reach DriverSettings as null.
            bonusOrderText = c.getString(c.getColumnIndex("bonus_order_text"));
            showOrderIntervals = c.getInt(c.getColumnIndex("show_order_intervals")) == 1;
            defaultInterval = c.getInt(c.getColumnIndex("default_interval"));
            canPause = c.getInt(c.getColumnIndex("can_pause")) == 1;
            canSeeDriversOnMap = c.getInt(c.getColumnIndex("can_see_drivers_on_map")) == 1;
            canSelectPrices = c.getInt(c.getColumnIndex("can_select_prices")) == 1;
            useOutCityPrices = c.getInt(c.getColumnIndex("use_out_city_prices")) == 1;
            showAfterDot = c.getInt(c.getColumnIndex("show_after_dot")) == 1;
            taximeterRoundType = c.getInt(c.getColumnIndex("taximeter_round_type"));
            canPauseTaximeter = c.getInt(c.getColumnIndex("can_pause_taximeter")) == 1;
            canUseFilters = c.getInt(c.getColumnIndex("can_use_filters")) == 1;
            minFilterRadius = c.getInt(c.getColumnIndex("min_filter_radius"));
            maxFilterRadius = c.getInt(c.getColumnIndex("max_filter_radius"));
            canGivePlace = c.getInt(c.getColumnIndex("can_give_place")) == 1;
            currency = c.getString(c.getColumnIndex("currency"));
            phonePattern = c.getString(c.getColumnIndex("phone_pattern"));
            taxiName = c.getString(c.getColumnIndex("taxi_name"));
            soundPath = c.getString(c.getColumnIndex("sound_path"));
            taximeterMinSpeed = c.getInt(c.getColumnIndex("taximeter_min_speed"));
            taximeterMaxStopTime = c.getInt(c.getColumnIndex("taximeter_max_stop_time"));
            mapCacheZoomMin = c.getInt(c.getColumnIndex("map_cache_zoom_min"));
            mapCacheZoomMax = c.getInt(c.getColumnIndex("map_cache_zoom_max"));
            // The four map cache bounds are read with getDouble, matching the double values
            // writeSettings puts into those columns.
            mapCacheNorth = c.getDouble(c.getColumnIndex("map_cache_north"));
            mapCacheEast = c.getDouble(c.getColumnIndex("map_cache_east"));
            mapCacheSouth = c.getDouble(c.getColumnIndex("map_cache_south"));
            mapCacheWest = c.getDouble(c.getColumnIndex("map_cache_west"));
            maxSearchDistance = c.getInt(c.getColumnIndex("max_search_distance"));
            radiusSearchEnabled = c.getInt(c.getColumnIndex("radius_search_enabled")) == 1;
        }
        // The cursor is closed before the database that produced it, and both are closed before
        // the result is built.
        c.close();
        db.close();
        return new DriverSettings(canWorkWoGps, sendGpsInterval, canCallPassenger, canConference, canMsgDrivers, canMsgOperator, canMsgAll, canLate, canTransferOrder, canCancelOrder, canChangeBalance, minBalanceValue, maxBalanceValue, canChangeProfile, canChangeProfileCar, canChangeProfileAdditional, showOrderText, showBonusOrderText, bonusOrderText, showOrderIntervals, defaultInterval, canPause, canSeeDriversOnMap, canSelectPrices, useOutCityPrices, showAfterDot, taximeterRoundType, canPauseTaximeter, canUseFilters, minFilterRadius, maxFilterRadius, canGivePlace, currency, phonePattern, taxiName, soundPath, taximeterMinSpeed, taximeterMaxStopTime, mapCacheZoomMin, mapCacheZoomMax, mapCacheNorth, mapCacheEast, mapCacheSouth, mapCacheWest, maxSearchDistance, radiusSearchEnabled);
    }

    /**
     * Writes every field of settings into driver_settings. Booleans are encoded as 1 or 0, so a
     * true value round-trips as true, then 1, then the == 1 check in readSettings, then true.
     */
    private static void writeSettings(DriverSettings settings) {
        SQLiteDatabase db = new DatabaseHelper(TordaTiaDriver.getAppContext()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("can_work_wo_gps", settings.canWorkWoGps() ? 1 : 0);
        values.put("send_gps_interval", settings.getSendGpsInterval());
        values.put("can_call_passenger", settings.canCallPassenger() ? 1 : 0);
        values.put("can_conference", settings.canConference() ? 1 : 0);
        values.put("can_msg_drivers", settings.canMsgDrivers() ? 1 : 0);
        values.put("can_msg_operator", settings.canMsgOperator() ? 1 : 0);
        values.put("can_msg_all", settings.canMsgAll() ? 1 : 0);
        values.put("can_late", settings.canLate() ? 1 : 0);
        values.put("can_transfer_order", settings.canTransferOrder() ? 1 : 0);
        values.put("can_cancel_order", settings.canCancelOrder() ? 1 : 0);
        values.put("can_change_balance", settings.canChangeBalance() ? 1 : 0);
        values.put("min_balance_value", settings.getMinBalanceValue());
        values.put("max_balance_value", settings.getMaxBalanceValue());
        values.put("can_change_profile", settings.canChangeProfile() ? 1 : 0);
        values.put("can_change_profile_car", settings.canChangeProfileCar() ? 1 : 0);
        values.put("can_change_profile_additional", settings.canChangeProfileAdditional() ? 1 : 0);
        values.put("show_order_text", settings.isShowOrderText() ? 1 : 0);
        values.put("show_bonus_order_text", settings.isShowBonusOrderText() ? 1 : 0);
        // String values are put as they are. A null string is stored as SQL NULL and later read
        // back as null by readSettings.
        values.put("bonus_order_text", settings.getBonusOrderText());
        values.put("show_order_intervals", settings.isShowOrderIntervals() ? 1 : 0);
        values.put("default_interval", settings.getDefaultInterval());
        values.put("can_pause", settings.canPause() ? 1 : 0);
        values.put("can_see_drivers_on_map", settings.canSeeDriversOnMap() ? 1 : 0);
        values.put("can_select_prices", settings.canSelectPrices() ? 1 : 0);
        values.put("use_out_city_prices", settings.isUseOutCityPrices() ? 1 : 0);
        values.put("show_after_dot", settings.isShowAfterDot() ? 1 : 0);
        values.put("taximeter_round_type", settings.getTaximeterRoundType());
        values.put("can_pause_taximeter", settings.canPauseTaximeter() ? 1 : 0);
        values.put("can_use_filters", settings.canUseFilters() ? 1 : 0);
        values.put("min_filter_radius", settings.getMinFilterRadius());
        values.put("max_filter_radius", settings.getMaxFilterRadius());
        values.put("can_give_place", settings.canGivePlace() ? 1 : 0);
        values.put("currency", settings.getCurrency());
        values.put("phone_pattern", settings.getPhonePattern());
        values.put("taxi_name", settings.getTaxiName());
        values.put("sound_path", settings.getSoundPath());
        values.put("taximeter_min_speed", settings.getTaximeterMinSpeed());
        values.put("taximeter_max_stop_time", settings.getTaximeterMaxStopTime());
        values.put("map_cache_zoom_min", settings.getMapCacheZoomMin());
        values.put("map_cache_zoom_max", settings.getMapCacheZoomMax());
        values.put("map_cache_north", settings.getMapCacheNorth());
        values.put("map_cache_east", settings.getMapCacheEast());
        values.put("map_cache_south", settings.getMapCacheSouth());
        values.put("map_cache_west", settings.getMapCacheWest());
        values.put("max_search_distance", settings.getMaxSearchDistance());
        values.put("radius_search_enabled", settings.isRadiusSearchEnabled() ? 1 : 0);
        // With a null where clause the update changes every existing row, but it never inserts
        // one. If driver_settings has no rows, nothing is stored and readSettings keeps returning
        // the defaults.
        db.update("driver_settings", values, null, null);
        db.close();
    }
}
