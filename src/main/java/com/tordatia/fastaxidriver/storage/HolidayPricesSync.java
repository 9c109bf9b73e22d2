/*
 * Keeps the list of holiday price entries in sync between the server, the holiday_prices table and
 * TordaTiaDriver. refresh starts a HolidayPricesLoader, whose text goes to HolidayPricesParser
 * together with holidayPricesListener. The listener rebuilds its list from clearPrices and
 * addPrice calls; commitPrices then publishes, saves and broadcasts. reloadPrices instead restores
 * the list from the table and republishes it. savePrices and loadPrices must keep the same
 * column-to-field pairing so that an entry round-trips unchanged.
 */
package com.tordatia.fastaxidriver.storage;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.callbacks.HolidayPriceListener;
import com.tordatia.fastaxidriver.misc.BackgroundTask;
import com.tordatia.fastaxidriver.misc.DatabaseHelper;
import com.tordatia.fastaxidriver.models.HolidayPrice;
import com.tordatia.fastaxidriver.parser.HolidayPricesParser;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

/**
 * Праздничные цены: загрузка с сервера и хранение в локальной базе
 */
public class HolidayPricesSync {
    /**
     * Collects prices from HolidayPricesParser. On commit the whole list goes to setHolidayPrices, is
     * saved to holiday_prices and "holiday_prices" is broadcast.
     */
    private static final HolidayPriceListener holidayPricesListener = new HolidayPriceListener() {
        // The list is reused across loader runs; clearPrices empties it before a new set of
        // entries is added.
        private ArrayList<HolidayPrice> prices = new ArrayList<>();

        @Override
        public void clearPrices() {
            prices.clear();
        }

        @Override
        public void addPrice(String title, String dateFrom, String dateTo, double holidayPriceBase, double holidayPriceKoeff) {
            // The arguments keep their order here and in loadPrices. holidayPriceBase fills the
            // slot read back from price_add, and holidayPriceKoeff fills the slot read back from
            // price_multi.
            prices.add(new HolidayPrice(title, dateFrom, dateTo, holidayPriceBase, holidayPriceKoeff));
        }

        @Override
        public void commitPrices() {
            // The list is published first, then stored, then the "holiday_prices" broadcast is
            // sent, so the table is already written when receivers hear of the change.
            TordaTiaDriver.setHolidayPrices(prices);
            savePrices(prices);
            notifyPricesChanged();
        }

        @Override
        public void reloadPrices() {
            // The field is swapped for a new list read from the table, so later addPrice calls
            // fill that new list.
            prices = loadPrices();
            TordaTiaDriver.setHolidayPrices(prices);
            notifyPricesChanged();
        }
    };

    private static class HolidayPricesLoader extends BackgroundTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // When offline, null is returned without a request and is still passed to
            // HolidayPricesParser.
            if (!TordaTiaDriver.isNetworkAvailable()) return null;
            return TordaTiaDriver.getProfile().requestHolidayPrices();
        }

        @Override
        protected void onPostExecute(String result) {
            HolidayPricesParser.parse(result, holidayPricesListener);
        }
    }

    public static void refresh() {
        try {
            if (Build.VERSION.SDK_INT > 11) {
                // API 12 and above use the executor path; API 11 or lower uses execute().
                new HolidayPricesLoader().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
            } else {
                new HolidayPricesLoader().execute();
            }
        } catch (RejectedExecutionException e) {
            // A rejected task is only logged under "HolidayPrices"; no listener method runs and
            // the current prices stay.
            Log.e("HolidayPrices", e.toString());
        }
    }

    private static void notifyPricesChanged() {
        Intent intent = new Intent();
        if(Build.VERSION.SDK_INT >= 12){
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        intent.setAction("ACTIONS");
        intent.putExtra("ACTIONS", "holiday_prices");
        TordaTiaDriver.getAppContext().getApplicationContext().sendBroadcast(intent);
    }

    private static void savePrices(ArrayList<HolidayPrice> prices) {
        SQLiteDatabase db = new DatabaseHelper(TordaTiaDriver.getAppContext()).getWritableDatabase();
        // Deleting every row first makes the table hold exactly the current list. An empty list
        // leaves holiday_prices empty.
        db.delete("holiday_prices", null, null);
        for (int i = 0; i < prices.size(); i++) {
            HolidayPrice price = prices.get(i);
            ContentValues values = new ContentValues();
            values.put("name", price.getName());
            // The from and to dates are stored as the strings they arrived as; nothing here parses
            // or checks them.
            values.put("holiday_from", price.getHolidayFrom());
            values.put("holiday_to", price.getHolidayTo());
            values.put("price_add", price.getPriceAdd());
            values.put("price_multi", price.getPriceMulti());
            db.insert("holiday_prices", null, values);
        }
        db.close();
    }

    private static ArrayList<HolidayPrice> loadPrices() {
        ArrayList<HolidayPrice> prices = new ArrayList<>();
        SQLiteDatabase db = new DatabaseHelper(TordaTiaDriver.getAppContext()).getReadableDatabase();
        // No selection or ORDER BY is used, so every stored entry is returned in whatever order
        // the query yields.
        Cursor c = db.query("holiday_prices",
                new String[]{"name", "holiday_from", "holiday_to", "price_add", "price_multi"},
                null, null, null, null, null);
        while (c.moveToNext()) {
            String title = c.getString(c.getColumnIndex("name"));
            String dateFrom = c.getString(c.getColumnIndex("holiday_from"));
            String dateTo = c.getString(c.getColumnIndex("holiday_to"));
            double holidayPriceBase = c.getDouble(c.getColumnIndex("price_add"));
            double holidayPriceKoeff = c.getDouble(c.getColumnIndex("price_multi"));
            prices.add(new HolidayPrice(title, dateFrom, dateTo, holidayPriceBase, holidayPriceKoeff));
        }
        c.close();
        db.close();
        return prices;
    }
}
