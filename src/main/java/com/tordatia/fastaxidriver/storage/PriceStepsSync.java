/*
 * Runs one request for distance price steps as a BackgroundTask and hands the raw response to
 * PriceStepsParser, which reports through the single static stepsListener. That listener gathers
 * PriceRange rows into its own list between onStart and onComplete, then publishes, caches and
 * broadcasts them. saveSteps and loadSteps are the write and read halves of the price_steps cache
 * and share its column names. Because every fetch shares the listener and its list, it relies on
 * onStart to empty the list before a new parse adds steps.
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
import com.tordatia.fastaxidriver.callbacks.FareListener;
import com.tordatia.fastaxidriver.misc.BackgroundTask;
import com.tordatia.fastaxidriver.misc.DatabaseHelper;
import com.tordatia.fastaxidriver.models.PriceRange;
import com.tordatia.fastaxidriver.parser.PriceStepsParser;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

/**
 * Fetches the distance price steps, publishes them through TordaTiaDriver.setCarTypes, caches them
 * in the price_steps table and announces the change by broadcast. When the fetch fails, the cached
 * rows are published instead.
 */
public class PriceStepsSync {

    /**
     * Above API 11 the task runs on BackgroundTask.THREAD_POOL_EXECUTOR, otherwise through
     * execute. If the executor rejects the task, the exception is only logged, so no listener
     * callback fires and nothing is published for that attempt.
     */
    public static void fetchSteps() {
        try {
            if (Build.VERSION.SDK_INT > 11) new FetchStepsTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
            else new FetchStepsTask().execute();
        } catch(RejectedExecutionException e) {
            Log.e("PriceSteps", e.toString());
        }
    }

    private static class FetchStepsTask extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            // No network gives a null response, which onPostExecute still passes to the parser.
            if(!TordaTiaDriver.isNetworkAvailable()) return null;
            return TordaTiaDriver.getProfile().requestPriceSteps();
        }
        @Override
        protected void onPostExecute(final String response) {
            PriceStepsParser.parse(response, stepsListener);
        }
    }

    /**
     * Receivers tell the updates apart by the "ACTIONS" extra, here "prices_steps". From API 12,
     * FLAG_INCLUDE_STOPPED_PACKAGES also lets the broadcast reach stopped packages.
     */
    private static void broadcastStepsUpdate() {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= 12) intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction("ACTIONS");
        intent.putExtra("ACTIONS", "prices_steps");
        Context context = TordaTiaDriver.getAppContext().getApplicationContext();
        context.sendBroadcast(intent);
    }

    private static final FareListener stepsListener = new FareListener() {

        private ArrayList<PriceRange> steps = new ArrayList<>();

        @Override
        public void onStart() {
            // Without this clear, steps from the previous parse would stay in the list and be
            // published again alongside the new ones.
            steps.clear();
        }

        @Override
        public void onStep(double kmFrom, double kmTo, double pricePerKm) {
            steps.add(new PriceRange(kmFrom, kmTo, pricePerKm));
        }

        @Override
        public void onComplete() {
            // The list is published before it is cached and broadcast, so receivers read the new
            // steps from TordaTiaDriver.
            TordaTiaDriver.setCarTypes(steps);
            saveSteps(steps);
            broadcastStepsUpdate();
        }

        @Override
        public void onFailure() {
            // fall back to the steps cached in the database
            steps = loadSteps();
            // The list read from the table replaces the listener's own list, so an empty table
            // publishes an empty list.
            TordaTiaDriver.setCarTypes(steps);
            broadcastStepsUpdate();
        }
    };

    /**
     * Rewrites the cache: every price_steps row is deleted, then one row per range is inserted in
     * list order, so an empty list leaves the table empty.
     */
    private static void saveSteps(ArrayList<PriceRange> steps) {
        Context c = TordaTiaDriver.getAppContext();
        DatabaseHelper mDb = new DatabaseHelper(c);
        SQLiteDatabase db = mDb.getWritableDatabase();
        db.delete("price_steps", null, null);
        for (int i = 0; i < steps.size(); i++) {
            PriceRange row = steps.get(i);
            ContentValues cv = new ContentValues();
            cv.put("km_from", row.getKmFrom());
            cv.put("km_to", row.getKmTo());
            cv.put("price_per_km", row.getPricePerKm());
            db.insert("price_steps", null, cv);
        }
        db.close();
    }

    /**
     * Rebuilds one PriceRange per price_steps row by column name, so the names must match those
     * saveSteps writes. An empty table yields an empty list.
     */
    private static ArrayList<PriceRange> loadSteps() {

        ArrayList<PriceRange> steps = new ArrayList<>();

        Context c = TordaTiaDriver.getAppContext();
        DatabaseHelper mDb = new DatabaseHelper(c);
        SQLiteDatabase db = mDb.getReadableDatabase();
        String[] columns = {"km_from", "km_to", "price_per_km"};
        Cursor cursor = db.query("price_steps", columns, null, null, null, null, null);

        while(cursor.moveToNext()) {
            double km_from = cursor.getDouble(cursor.getColumnIndex("km_from"));
            double km_to = cursor.getDouble(cursor.getColumnIndex("km_to"));
            double price_per_km = cursor.getDouble(cursor.getColumnIndex("price_per_km"));

            PriceRange row = new PriceRange(km_from, km_to, price_per_km);
            steps.add(row);
        }

        cursor.close();
        db.close();

        return steps;
    }
}
