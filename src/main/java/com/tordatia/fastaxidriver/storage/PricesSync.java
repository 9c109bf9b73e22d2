/*
 * Keeps the tariff list in step with the server. fetchPrices starts a background request, and
 * PricesParser feeds the response to the static pricesListener. That listener either publishes,
 * caches and announces the parsed PriceItem list or, on failure, republishes whatever the prices
 * table holds. savePrices and loadPrices are the two halves of that cache and write and read the
 * same 27 columns by name, so a column added to one must be added to the other and to both
 * PriceItem constructor calls.
 */
package com.tordatia.fastaxidriver.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.callbacks.JobListener;
import com.tordatia.fastaxidriver.misc.BackgroundTask;
import com.tordatia.fastaxidriver.misc.DatabaseHelper;
import com.tordatia.fastaxidriver.models.PriceItem;
import com.tordatia.fastaxidriver.parser.PricesParser;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

/**
 * Fetches the full tariff records, publishes them with TordaTiaDriver.setSectors, caches them in the
 * prices table and broadcasts "prices". When the fetch fails, the cached rows are republished
 * instead.
 */
public class PricesSync {

    /**
     * Uses the thread pool from API 12 up and plain execute below. A rejected task is only logged,
     * which leaves the published tariffs as they were.
     */
    public static void fetchPrices() {
        try {
            if (Build.VERSION.SDK_INT > 11) new FetchPricesTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
            else new FetchPricesTask().execute();
        } catch(RejectedExecutionException e) {
            Log.e("Prices", e.toString());
        }
    }

    private static class FetchPricesTask extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            // Without network this returns null, which onPostExecute still passes to PricesParser.
            if(!TordaTiaDriver.isNetworkAvailable()) return null;
            return TordaTiaDriver.getProfile().getTariffs();
        }
        @Override
        protected void onPostExecute(final String response) {
            // PricesParser reports its result through pricesListener; this class does nothing else
            // with the response.
            PricesParser.parse(response, pricesListener);
        }
    }

    /**
     * Announces the change with action "ACTIONS" and the extra "prices", the value receivers use
     * to tell this update from the steps, profile and sector ones.
     */
    private static void broadcastPricesUpdate() {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= 12) intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction("ACTIONS");
        intent.putExtra("ACTIONS", "prices");
        Context context = TordaTiaDriver.getAppContext().getApplicationContext();
        context.sendBroadcast(intent);
    }

    /**
     * One listener is shared by every fetch, and its list gathers the tariffs of the parse in
     * progress.
     */
    private static final JobListener pricesListener = new JobListener() {

        private ArrayList<PriceItem> prices = new ArrayList<>();

        @Override
        public void onStart() {
            // Drops the tariffs of an earlier parse so they are not published again with the new
            // ones.
            prices.clear();
        }

        // Receives one tariff's 27 fields and passes them to PriceItem in the same order. Many
        // neighbouring fields are doubles, so swapping two of them here would still compile but
        // would mix up prices.
        @Override
        public void onPrice(int id, String name, double price_per_km_in, double price_per_km_out, double price_per_km_in_out_in,
                      double min_km_in, double min_km_out, double price_min_in, double price_min_out, double price_finish_out_add,
                      double price_per_minute, double price_per_hour, int per_hour_after_minutes,
                      double price_advance_order_add_in, double price_advance_order_add_out, boolean night_enabled,
                      double night_price_add, double night_price_multi, String night_from, String night_to,
                      boolean rush_hour_enabled, double rush_hour_price_add, double rush_hour_price_multi, String rush_hour_from,
                      String rush_hour_to, boolean rush_hour_center, boolean rush_hour_sat_sun) {

            PriceItem item = new PriceItem(id, name, price_per_km_in, price_per_km_out, price_per_km_in_out_in,
                    min_km_in, min_km_out, price_min_in, price_min_out, price_finish_out_add, price_per_minute, price_per_hour,
                    per_hour_after_minutes, price_advance_order_add_in, price_advance_order_add_out, night_enabled,
                    night_price_add, night_price_multi, night_from, night_to, rush_hour_enabled, rush_hour_price_add,
                    rush_hour_price_multi, rush_hour_from, rush_hour_to, rush_hour_center, rush_hour_sat_sun);

            // Items keep the order in which the parser delivers them, which is also the order
            // savePrices writes them.
            prices.add(item);
        }

        @Override
        public void onComplete() {
            // The list is published first, then cached, then broadcast, so receivers reading
            // TordaTiaDriver see the new list.
            TordaTiaDriver.setSectors(prices);
            savePrices(prices);
            broadcastPricesUpdate();
        }

        @Override
        public void onFailure() {
            // fall back to the prices cached in the database
            prices = loadPrices();
            // The reloaded list, which is empty if nothing was cached, is published and broadcast
            // just as a fetched one would be.
            TordaTiaDriver.setSectors(prices);
            broadcastPricesUpdate();
        }
    };

    /**
     * Replaces the cache in full: all prices rows are deleted first, then one row is inserted per
     * item, so an empty list clears the table. Each call opens a new DatabaseHelper and closes the
     * database at the end.
     */
    private static void savePrices(ArrayList<PriceItem> prices) {
        Context c = TordaTiaDriver.getAppContext();
        DatabaseHelper mDb = new DatabaseHelper(c);
        SQLiteDatabase db = mDb.getWritableDatabase();
        db.delete("prices", null, null);
        for (int i=0; i<prices.size(); i++) {
            PriceItem item = prices.get(i);
            ContentValues cv = new ContentValues();
            // These column names must match the ones loadPrices queries, because rows are read
            // back by name.
            cv.put("id", item.getId());
            cv.put("name", item.getName());
            cv.put("price_per_km_in", item.getPricePerKmIn());
            cv.put("price_per_km_out", item.getPricePerKmOut());
            cv.put("price_per_km_in_out_in", item.getPricePerKmInOutIn());
            cv.put("min_km_in", item.getMinKmIn());
            cv.put("min_km_out", item.getMinKmOut());
            cv.put("price_min_in", item.getPriceMinIn());
            cv.put("price_min_out", item.getPriceMinOut());
            cv.put("price_finish_out_add", item.getPriceFinishOutAdd());
            cv.put("price_per_minute", item.getPricePerMinute());
            cv.put("price_per_hour", item.getPricePerHour());
            cv.put("per_hour_after_minutes", item.getPerHourAfterMinutes());
            cv.put("price_advance_order_add_in", item.getPriceAdvanceOrderAddIn());
            cv.put("price_advance_order_add_out", item.getPriceAdvanceOrderAddOut());
            // Booleans are stored as integers, true as 1 and false as 0, because SQLite has no
            // boolean column type. loadPrices turns them back by comparing with 1.
            cv.put("night_enabled", item.isNightEnabled() ? 1 : 0);
            cv.put("night_price_add", item.getNightPriceAdd());
            cv.put("night_price_multi", item.getNightPriceMulti());
            cv.put("night_from", item.getNightFrom());
            cv.put("night_to", item.getNightTo());
            cv.put("rush_hour_enabled", item.isRushHourEnabled() ? 1 : 0);
            cv.put("rush_hour_price_add", item.getRushHourPriceAdd());
            cv.put("rush_hour_price_multi", item.getRushHourPriceMulti());
            cv.put("rush_hour_from", item.getRushHourFrom());
            cv.put("rush_hour_to", item.getRushHourTo());
            cv.put("rush_hour_center", item.isRushHourCenter() ? 1 : 0);
            cv.put("rush_hour_sat_sun", item.isRushHourSatSun() ? 1 : 0);
            db.insert("prices", null, cv);
        }
        db.close();
    }

    /**
     * Reads every prices row back into a PriceItem, in the order the query returns them. An empty
     * table gives an empty list, which onFailure then publishes.
     */
    private static ArrayList<PriceItem> loadPrices() {
        ArrayList<PriceItem> items = new ArrayList<>();
        Context c = TordaTiaDriver.getAppContext();
        DatabaseHelper mDb = new DatabaseHelper(c);
        SQLiteDatabase db = mDb.getReadableDatabase();
        String[] columns = {"id", "name", "price_per_km_in", "price_per_km_out", "price_per_km_in_out_in",
                "min_km_in", "min_km_out", "price_min_in", "price_min_out", "price_finish_out_add", "price_per_minute",
                "price_per_hour", "per_hour_after_minutes", "price_advance_order_add_in", "price_advance_order_add_out",
                "night_enabled", "night_price_add", "night_price_multi", "night_from", "night_to",
                "rush_hour_enabled", "rush_hour_price_add", "rush_hour_price_multi", "rush_hour_from", "rush_hour_to",
                "rush_hour_center", "rush_hour_sat_sun"};
        // No selection, grouping or ordering is given, so the whole table is read.
        Cursor cursor = db.query("prices", columns, null, null, null, null, null);
        while(cursor.moveToNext()) {
            // Each column is looked up by name, so every name read in this loop must also appear
            // in the columns array above.
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            double price_per_km_in = cursor.getDouble(cursor.getColumnIndex("price_per_km_in"));
            double price_per_km_out = cursor.getDouble(cursor.getColumnIndex("price_per_km_out"));
            double price_per_km_in_out_in = cursor.getDouble(cursor.getColumnIndex("price_per_km_in_out_in"));
            double min_km_in = cursor.getDouble(cursor.getColumnIndex("min_km_in"));
            double min_km_out = cursor.getDouble(cursor.getColumnIndex("min_km_out"));
            double price_min_in = cursor.getDouble(cursor.getColumnIndex("price_min_in"));
            double price_min_out = cursor.getDouble(cursor.getColumnIndex("price_min_out"));
            double price_finish_out_add = cursor.getDouble(cursor.getColumnIndex("price_finish_out_add"));
            double price_per_minute = cursor.getDouble(cursor.getColumnIndex("price_per_minute"));
            double price_per_hour = cursor.getDouble(cursor.getColumnIndex("price_per_hour"));
            int per_hour_after_minutes = cursor.getInt(cursor.getColumnIndex("per_hour_after_minutes"));
            double price_advance_order_add_in = cursor.getDouble(cursor.getColumnIndex("price_advance_order_add_in"));
            double price_advance_order_add_out = cursor.getDouble(cursor.getColumnIndex("price_advance_order_add_out"));
            // Only a stored 1 reads back as true, so a flag saved from true round-trips, and any
            // other stored value becomes false.
            boolean night_enabled = cursor.getInt(cursor.getColumnIndex("night_enabled")) == 1;
            double night_price_add = cursor.getDouble(cursor.getColumnIndex("night_price_add"));
            double night_price_multi = cursor.getDouble(cursor.getColumnIndex("night_price_multi"));
            // Time strings come back exactly as stored; no parsing is done here.
            String night_from = cursor.getString(cursor.getColumnIndex("night_from"));
            String night_to = cursor.getString(cursor.getColumnIndex("night_to"));
            boolean rush_hour_enabled = cursor.getInt(cursor.getColumnIndex("rush_hour_enabled")) == 1;
            double rush_hour_price_add = cursor.getDouble(cursor.getColumnIndex("rush_hour_price_add"));
            double rush_hour_price_multi = cursor.getDouble(cursor.getColumnIndex("rush_hour_price_multi"));
            String rush_hour_from = cursor.getString(cursor.getColumnIndex("rush_hour_from"));
            String rush_hour_to = cursor.getString(cursor.getColumnIndex("rush_hour_to"));
            boolean rush_hour_center = cursor.getInt(cursor.getColumnIndex("rush_hour_center")) == 1;
            boolean rush_hour_sat_sun = cursor.getInt(cursor.getColumnIndex("rush_hour_sat_sun")) == 1;
            // The arguments follow onPrice's order, so a cached tariff becomes the same PriceItem
            // that a fetched one would.
            PriceItem item = new PriceItem(id, name, price_per_km_in, price_per_km_out, price_per_km_in_out_in,
                    min_km_in, min_km_out, price_min_in, price_min_out, price_finish_out_add, price_per_minute, price_per_hour,
                    per_hour_after_minutes, price_advance_order_add_in, price_advance_order_add_out, night_enabled,
                    night_price_add, night_price_multi, night_from, night_to, rush_hour_enabled, rush_hour_price_add,
                    rush_hour_price_multi, rush_hour_from, rush_hour_to, rush_hour_center, rush_hour_sat_sun);
            items.add(item);
        }
        cursor.close();
        db.close();
        return items;
    }
}
