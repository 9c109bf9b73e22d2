/*
 * Fetches the surcharge prices for ride options from the server in the background and turns them
 * into the app-wide AdditionalPrices object, which has an add value and a multiplier for each
 * option. sync() starts a PricesLoadTask. The task's doInBackground fetches the raw text, and its
 * onPostExecute hands that text to AdditionalPricesParser along with the shared static listener.
 * On success the listener publishes the new prices, stores them in the local "additional_prices"
 * table and sends an "ACTIONS" broadcast. On failure it publishes the prices read back from that
 * table and sends the same broadcast.
 */
package com.tordatia.fastaxidriver.storage;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.callbacks.PricesListener;
import com.tordatia.fastaxidriver.misc.BackgroundTask;
import com.tordatia.fastaxidriver.misc.DatabaseHelper;
import com.tordatia.fastaxidriver.models.AdditionalPrices;
import com.tordatia.fastaxidriver.parser.AdditionalPricesParser;

import java.util.concurrent.RejectedExecutionException;

public class AdditionalPricesSync {

    public static void sync() {

        try {
            // From API level 12 upward the task is run on BackgroundTask.THREAD_POOL_EXECUTOR.
            // Older levels fall back to plain execute().
            if (Build.VERSION.SDK_INT > 11) {
                new PricesLoadTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
            } else {
                new PricesLoadTask().execute();
            }
        } catch (RejectedExecutionException e) {
            Log.e("AdditionalPrices", e.toString());
        }

    }

    /**
     * One listener instance serves every run of the task. The parser reports back through it, and
     * it holds no state of its own.
     */
    private static final PricesListener listener = new PricesListener() {
        @Override
        public void onPricesReceived(
                double emptyTrunkPriceAdd, double emptyTrunkPriceMulti, double lowLandingPriceAdd, double lowLandingPriceMulti, double tintedPriceAdd, double tintedPriceMulti, double receiptPriceAdd, double receiptPriceMulti,
                double conditionerPriceAdd, double conditionerPriceMulti, double terminalPriceAdd, double terminalPriceMulti, double animalsPriceAdd, double animalsPriceMulti, double childSeatPriceAdd, double childSeatPriceMulti) {

            // The sixteen values go to the constructor in the same order as the parameters: each
            // option's add value comes before its multiplier.
            final AdditionalPrices prices = new AdditionalPrices(
                    emptyTrunkPriceAdd, emptyTrunkPriceMulti, lowLandingPriceAdd, lowLandingPriceMulti, tintedPriceAdd, tintedPriceMulti, receiptPriceAdd, receiptPriceMulti,
                    conditionerPriceAdd, conditionerPriceMulti, terminalPriceAdd, terminalPriceMulti, animalsPriceAdd, animalsPriceMulti, childSeatPriceAdd, childSeatPriceMulti);
            // The in-memory prices are set before the database write and the broadcast. Receivers
            // that react to the broadcast therefore read the new values from TordaTiaDriver.
            TordaTiaDriver.setActions(prices);
            saveAdditionalPrices(prices);
            broadcastUpdate();

        }

        // Falls back to the prices stored locally
        @Override
        public void onFailure() {
            // Nothing is written to the database on this path. The broadcast is still sent, so
            // receivers refresh whether the fetch worked or not.
            TordaTiaDriver.setActions(loadAdditionalPrices());
            broadcastUpdate();
        }
    };

    /**
     * Sends an intent with action "ACTIONS" and an "ACTIONS" extra of "additional_prices".
     * Receivers of that shared action can use the extra to tell this update apart from others.
     */
    private static void broadcastUpdate() {
        final Intent intent = new Intent();
        // FLAG_INCLUDE_STOPPED_PACKAGES is only available from API level 12, so older levels send
        // the intent without it.
        if (Build.VERSION.SDK_INT >= 12) {
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        intent.setAction("ACTIONS");
        intent.putExtra("ACTIONS", "additional_prices");
        TordaTiaDriver.getAppContext().getApplicationContext().sendBroadcast(intent);
    }

    private static class PricesLoadTask extends BackgroundTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Without a network the task returns null, and onPostExecute passes that null on to
            // the parser.
            if(!TordaTiaDriver.isNetworkAvailable()) {
                return null;
            }
            return TordaTiaDriver.getProfile().fetchAdditionalPrices();
        }

        @Override
        protected void onPostExecute(String result) {
            // The result may be null here, either because there was no network or because the
            // fetch returned nothing.
            AdditionalPricesParser.parse(result, listener);
        }
    }

    /**
     * Reads the stored prices into a new AdditionalPrices object. It is used only as the fallback
     * when parsing fails.
     */
    private static AdditionalPrices loadAdditionalPrices() {
        SQLiteDatabase db = new DatabaseHelper(TordaTiaDriver.getAppContext()).getReadableDatabase();
        Cursor cursor = db.query("additional_prices", new String[]{
                "empty_trunk_price_add", "empty_trunk_price_multi",
                "low_landing_price_add", "low_landing_price_multi",
                "tinted_price_add", "tinted_price_multi",
                "receipt_price_add", "receipt_price_multi",
                "conditioner_price_add", "conditioner_price_multi",
                "terminal_price_add", "terminal_price_multi",
                "animals_price_add", "animals_price_multi",
                "child_seat_price_add", "child_seat_price_multi"
        }, null, null, null, null, null);

        // These values are returned unchanged when the table has no rows: an add value of 0 and a
        // multiplier of 1 for every option.
        double empty_trunk_price_add = 0;
        double empty_trunk_price_multi = 1;
        double low_landing_price_add = 0;
        double low_landing_price_multi = 1;
        double tinted_price_add = 0;
        double tinted_price_multi = 1;
        double receipt_price_add = 0;
        double receipt_price_multi = 1;
        double conditioner_price_add = 0;
        double conditioner_price_multi = 1;
        double terminal_price_add = 0;
        double terminal_price_multi = 1;
        double animals_price_add = 0;
        double animals_price_multi = 1;
        double child_seat_price_add = 0;
        double child_seat_price_multi = 1;

        // Each row overwrites the previous values, so with several rows only the last one read
        // counts.
        while (cursor.moveToNext()) {
            empty_trunk_price_add = cursor.getDouble(cursor.getColumnIndex("empty_trunk_price_add"));
            empty_trunk_price_multi = cursor.getDouble(cursor.getColumnIndex("empty_trunk_price_multi"));
            low_landing_price_add = cursor.getDouble(cursor.getColumnIndex("low_landing_price_add"));
            low_landing_price_multi = cursor.getDouble(cursor.getColumnIndex("low_landing_price_multi"));
            tinted_price_add = cursor.getDouble(cursor.getColumnIndex("tinted_price_add"));
            tinted_price_multi = cursor.getDouble(cursor.getColumnIndex("tinted_price_multi"));
            receipt_price_add = cursor.getDouble(cursor.getColumnIndex("receipt_price_add"));
            receipt_price_multi = cursor.getDouble(cursor.getColumnIndex("receipt_price_multi"));
            conditioner_price_add = cursor.getDouble(cursor.getColumnIndex("conditioner_price_add"));
            conditioner_price_multi = cursor.getDouble(cursor.getColumnIndex("conditioner_price_multi"));
            terminal_price_add = cursor.getDouble(cursor.getColumnIndex("terminal_price_add"));
            terminal_price_multi = cursor.getDouble(cursor.getColumnIndex("terminal_price_multi"));
            animals_price_add = cursor.getDouble(cursor.getColumnIndex("animals_price_add"));
            animals_price_multi = cursor.getDouble(cursor.getColumnIndex("animals_price_multi"));
            child_seat_price_add = cursor.getDouble(cursor.getColumnIndex("child_seat_price_add"));
            child_seat_price_multi = cursor.getDouble(cursor.getColumnIndex("child_seat_price_multi"));
        }

        // Both the cursor and the database are closed before the result is built, because the
        // values have already been copied into locals.
        cursor.close();
        db.close();

        return new AdditionalPrices(empty_trunk_price_add,empty_trunk_price_multi,low_landing_price_add,low_landing_price_multi,tinted_price_add,tinted_price_multi,receipt_price_add,receipt_price_multi,
                conditioner_price_add,conditioner_price_multi,terminal_price_add,terminal_price_multi,animals_price_add,animals_price_multi,child_seat_price_add,child_seat_price_multi);
    }

    /**
     * Writes the given prices into the "additional_prices" table, using the same column names that
     * loadAdditionalPrices reads.
     */
    private static void saveAdditionalPrices(AdditionalPrices additionalPrices) {
        SQLiteDatabase db = new DatabaseHelper(TordaTiaDriver.getAppContext()).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("empty_trunk_price_add",          additionalPrices.getEmptyTrunkPriceAdd());
        cv.put("empty_trunk_price_multi",        additionalPrices.getEmptyTrunkPriceMulti());
        cv.put("low_landing_price_add",          additionalPrices.getLowLandingPriceAdd());
        cv.put("low_landing_price_multi",        additionalPrices.getLowLandingPriceMulti());
        cv.put("tinted_price_add",               additionalPrices.getTintedPriceAdd());
        cv.put("tinted_price_multi",             additionalPrices.getTintedPriceMulti());
        cv.put("receipt_price_add",              additionalPrices.getReceiptPriceAdd());
        cv.put("receipt_price_multi",            additionalPrices.getReceiptPriceMulti());
        cv.put("conditioner_price_add",          additionalPrices.getConditionerPriceAdd());
        cv.put("conditioner_price_multi",        additionalPrices.getConditionerPriceMulti());
        cv.put("terminal_price_add",             additionalPrices.getTerminalPriceAdd());
        cv.put("terminal_price_multi",           additionalPrices.getTerminalPriceMulti());
        cv.put("animals_price_add",              additionalPrices.getAnimalsPriceAdd());
        cv.put("animals_price_multi",            additionalPrices.getAnimalsPriceMulti());
        cv.put("child_seat_price_add",           additionalPrices.getChildSeatPriceAdd());
        cv.put("child_seat_price_multi",         additionalPrices.getChildSeatPriceMulti());
        // With no WHERE clause this update changes every existing row. It never inserts, so if the
        // table is empty nothing is stored.
        db.update("additional_prices", cv, null, null);
        db.close();
    }

}
